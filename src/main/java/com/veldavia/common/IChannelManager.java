/*
 * Contract for a distribution channel: initChannelManager hands it the activity and context, after
 * which sign-in, player info, payment and destorySDK teardown go through it.
 */
package com.veldavia.common;

import android.app.Activity;
import android.content.Context;

public interface IChannelManager {

	void initChannelManager(Activity activity, Context context);

	void initSDK();

	String getChannelId();

	void login();

	void logout();

	void destorySDK();

	void updatePlayerInfo(String uid, String playerId, String level, String nickName, String serverId);

	void pay(String uid, String playerId, String playerName, String serverId, String args);
}
