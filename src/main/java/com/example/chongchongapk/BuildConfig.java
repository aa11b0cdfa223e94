package com.example.chongchongapk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
