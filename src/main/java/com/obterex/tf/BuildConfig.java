package com.obterex.tf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
