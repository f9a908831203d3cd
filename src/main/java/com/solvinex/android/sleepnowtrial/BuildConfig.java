package com.solvinex.android.sleepnowtrial;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
