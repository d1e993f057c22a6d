/*
 * Stand-in for the game engine's native side, which is a host and is not rebuilt: a Robolectric
 * shadow of ChannelManager's native methods that records each message (and prints it); tests clear the record. It works
 * where com.veldavia.gcld.channel is instrumented (src/test/resources/robolectric.properties).
 */
package engine;

import com.veldavia.gcld.channel.ChannelManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ChannelManager.class)
public class EngineStub {

	public static final List<Map<String, Object>> messages = new ArrayList<>();
	private static Map<String, Object> current;

	@Implementation
	protected static void nativeMessageBegin() {
		current = new LinkedHashMap<>();
	}

	@Implementation
	protected static void nativeMessageEnd() {
		messages.add(current);
		System.out.println("engine got " + current);
	}

	@Implementation
	protected static void nativeAddBoolean(String name, boolean value) {
		current.put(name, value);
	}

	@Implementation
	protected static void nativeAddInt(String name, int value) {
		current.put(name, value);
	}

	@Implementation
	protected static void nativeAddFloat(String name, float value) {
		current.put(name, value);
	}

	@Implementation
	protected static void nativeAddString(String name, String value) {
		current.put(name, value);
	}
}
