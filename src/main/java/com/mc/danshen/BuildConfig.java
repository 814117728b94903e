package com.mc.danshen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
