/*
 * Bridges one ChannelSdk to the engine: initSDK registers this object as the SDK's listener, and
 * each of the SDK's login and logout callbacks becomes one engine message.
 */
package com.veldavia.gcld.channel.sdk;

import android.app.Activity;
import android.content.Context;

import channelsdk.ChannelSdk;

import com.veldavia.gcld.channel.ChannelManager;

/**
 * Wraps the channel SDK (sign-in and share); login and logout outcomes reach the engine as
 * messages.
 */
public class Punchbox implements ChannelSdk.Listener {

	private final ChannelSdk sdk = new ChannelSdk();

	public void initSDK(Activity activity, Context context) {
		sdk.init(activity, context, this);
	}

	public void userLogin() {
		sdk.login();
	}

	public void userLogout() {
		sdk.logout();
	}

	public void shareLink(String name, String caption, String description, String link,
			String picture) {
		sdk.share(name, description, link, picture);
	}

	public void destorySdk() {
		// release clears the SDK's listener, so after destorySdk, login and logout send no
		// messages.
		sdk.release();
	}

	@Override
	public void onLogin(String accountId, String token) {
		// The engine receives the SDK's account id under uid and its session token under token.
		ChannelManager.nativeMessageBegin();
		ChannelManager.nativeAddString("method", "login");
		ChannelManager.nativeAddString("uid", accountId);
		ChannelManager.nativeAddString("token", token);
		ChannelManager.nativeMessageEnd();
	}

	@Override
	public void onLogout() {
		ChannelManager.nativeMessageBegin();
		ChannelManager.nativeAddString("method", "logout");
		ChannelManager.nativeMessageEnd();
	}
}
