package com.galtevel.plugins;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
