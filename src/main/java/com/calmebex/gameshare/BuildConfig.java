package com.calmebex.gameshare;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
