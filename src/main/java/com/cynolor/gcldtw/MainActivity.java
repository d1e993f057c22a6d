/*
 * Launch activity that wires the game's services together: it registers itself with
 * PlatformManager, starts AppsFlyer tracking with the app_id string resource, then initialises
 * ChannelManager. On destroy it releases the channel SDK before the activity itself goes.
 */
package com.cynolor.gcldtw;

import android.app.Activity;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.veldavia.common.platform.PlatformManager;
import com.veldavia.gcld.channel.ChannelManager;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlatformManager.getInstance().setActivity(this);
		AppsFlyerLib.getInstance().startTracking(getApplication(), getString(R.string.app_id));
		ChannelManager.getInstance().initChannelManager(this, getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		ChannelManager.getInstance().destorySDK();
		super.onDestroy();
	}
}
