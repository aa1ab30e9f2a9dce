package com.symevex.everydayball.uc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
