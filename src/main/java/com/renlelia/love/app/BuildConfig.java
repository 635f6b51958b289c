package com.renlelia.love.app;

/** The Maven build has one (release) variant. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
