package com.lornevan.projector_source;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
