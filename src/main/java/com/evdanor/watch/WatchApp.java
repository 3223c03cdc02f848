package com.evdanor.watch;

import android.app.Application;

import com.serenegiant.utils.UVCUtils;

//one-time app-level init, runs before any service or activity starts
public class WatchApp extends Application {
    /**
     * This runs on every process start, and the KEEP policies make repeated scheduling harmless.
     */
    @Override public void onCreate() {super.onCreate();UVCUtils.init(this); UploadWorker.schedule(this);}
}
