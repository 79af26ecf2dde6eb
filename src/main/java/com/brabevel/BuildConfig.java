package com.brabevel;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
