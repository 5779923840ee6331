package com.renvetix.bluetooth;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
