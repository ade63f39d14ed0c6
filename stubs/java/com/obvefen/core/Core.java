package com.obvefen.core;

import android.app.Activity;
import android.content.Context;

import com.obvefen.net.http.Cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rewards SDK's core: it holds the SDK's one HTTP cache and, as a plain rewards
 * stand-in, keeps what it was told (set up, screens with a session, reward moments reached) for
 * tests to read. No reward is shown and nothing is sent.
 */
public class Core {

    private static final Core instance = new Core();

    private final Cache cache = new Cache();
    private final List<String> moments = new ArrayList<String>();
    private boolean initialized;
    private int startedSessions;

    public static Core getInstance() {
        return instance;
    }

    public Cache getCache() {
        return cache;
    }

    public synchronized void init(Context context) {
        initialized = true;
    }

    /** One session per started screen; the next screen starts before the last one stops. */
    public synchronized void startSession(Activity activity) {
        startedSessions++;
    }

    public synchronized void endSession(Activity activity) {
        startedSessions = Math.max(0, startedSessions - 1);
    }

    /** @param activity the screen a reward would show over, null when none is resumed */
    public synchronized void saveMoment(Activity activity, String moment) {
        moments.add(moment);
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized boolean isSessionActive() {
        return startedSessions > 0;
    }

    /** The moments reached, oldest first; tests may clear it. */
    public synchronized List<String> getMoments() {
        return moments;
    }
}
