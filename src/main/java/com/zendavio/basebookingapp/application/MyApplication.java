/*
 * Sets up process-wide services when the app starts: a Picasso image loader with an OkHttp disk
 * cache is built once and installed as the global singleton, and an analytics tracker is created
 * lazily on first request. Both read the same debug boolean resource, which turns on Picasso's
 * indicators and logging and the analytics dry-run mode.
 */
package com.zendavio.basebookingapp.application;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zendavio.basebookingapp.R;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class MyApplication extends MultiDexApplication {

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();


        Picasso.Builder builder = new Picasso.Builder(this);
        // Integer.MAX_VALUE is passed as the disk cache size in bytes.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));

        Picasso picasso = builder.build();
        final boolean debug = getResources().getBoolean(R.bool.debug);

        picasso.setIndicatorsEnabled(debug);
        picasso.setLoggingEnabled(debug);
        // Picasso allows one singleton; setting it again after one exists throws.
        Picasso.setSingletonInstance(picasso);
    }

    /**
     * Null or empty id returns null. The first non-empty id builds the tracker, and later calls
     * return that same tracker even with a different id; synchronized so concurrent first calls
     * build only one.
     */
    synchronized public Tracker getDefaultTracker(final String analytics) {
        if (analytics != null && !analytics.isEmpty()) {
            if (mTracker == null) {
                final GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
                final boolean debug = getApplicationContext().getResources().getBoolean(R.bool.debug);
                GoogleAnalytics.getInstance(this).setDryRun(debug);
                mTracker = googleAnalytics.newTracker(analytics);
                mTracker.setAnonymizeIp(true);
                mTracker.enableAutoActivityTracking(true);
            }

            return mTracker;
        }

        return null;
    }
}
