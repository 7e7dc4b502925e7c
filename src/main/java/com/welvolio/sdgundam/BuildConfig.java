package com.welvolio.sdgundam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
