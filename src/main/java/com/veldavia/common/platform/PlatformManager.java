package com.veldavia.common.platform;

import android.app.Activity;

/**
 * Holds the game's activity for the platform classes; the launcher activity registers itself.
 */
public class PlatformManager {
	private static final PlatformManager instance = new PlatformManager();
	private Activity activity;

	public static PlatformManager getInstance() {
		return instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
}
