package com.obvefen.core;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the rewards SDK's configuration: only where its HTTP disk cache lives.
 */
public class Config {

    private static final Config instance = new Config();

    public static Config getInstance() {
        return instance;
    }

    /** A folder of the app's cache directory, so the system may clear it. */
    public String getCachePath(Context context) {
        return new File(context.getCacheDir(), "obvefen-http").getPath();
    }
}
