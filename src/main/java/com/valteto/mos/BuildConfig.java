package com.valteto.mos;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
