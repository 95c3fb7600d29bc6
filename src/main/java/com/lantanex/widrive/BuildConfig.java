package com.lantanex.widrive;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
