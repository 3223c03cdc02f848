package com.evdanor.watch;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.util.ReflectionHelpers;

//Robolectric's stand-in for WatchApp: does what Android's startup provider does before the app starts.
//Each test is a new start of the app, so the instance of the previous one is dropped first.
public class TestWatchApp extends WatchApp {
    @Override public void onCreate() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class,"sDelegatedInstance",null); ReflectionHelpers.setStaticField(WorkManagerImpl.class,"sDefaultInstance",null);
        WorkManager.initialize(this, new Configuration.Builder().build()); super.onCreate();
    }
}
