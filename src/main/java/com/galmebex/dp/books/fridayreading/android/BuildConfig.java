package com.galmebex.dp.books.fridayreading.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
