package com.cynolor.gcldtw;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
