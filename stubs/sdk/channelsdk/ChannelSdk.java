/*
 * Stand-in for the channel SDK (sign-in and share) behind Punchbox, which can't be had here. It
 * signs in a guest account derived from the device, issues a fresh session token at each login,
 * and shares through Android's share sheet. Only the members that Punchbox calls.
 */
package channelsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class ChannelSdk {

	public interface Listener {
		void onLogin(String accountId, String token);

		void onLogout();
	}

	private static final String TAG = "ChannelSdk";
	private Activity activity;
	private Context context;
	private Listener listener;

	public void init(Activity activity, Context context, Listener listener) {
		this.activity = activity;
		this.context = context;
		this.listener = listener;
	}

	private boolean ready() {
		if (listener == null) {
			Log.w(TAG, "not initialised");
		}
		return listener != null;
	}

	public void login() {
		if (!ready()) {
			return;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String accountId = "guest_" + UUID.nameUUIDFromBytes((androidId + "|" + Build.FINGERPRINT)
				.getBytes());
		listener.onLogin(accountId, UUID.randomUUID().toString());
	}

	public void logout() {
		if (!ready()) {
			return;
		}
		listener.onLogout();
	}

	public void share(String name, String description, String link, String picture) {
		if (!ready()) {
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, name);
		send.putExtra(Intent.EXTRA_TEXT, description + "\n" + link + "\n" + picture);
		activity.startActivity(Intent.createChooser(send, name));
	}

	public void release() {
		activity = null;
		context = null;
		listener = null;
	}
}
