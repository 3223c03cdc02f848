/*
 * Runs the cloud backup upload as a WorkManager job. doWork builds its own Security and Store and
 * does nothing unless cloudEnabled is set. Otherwise it calls CloudBackup.run, passing a callback
 * that saves each status string as lastUploadStatus and passing isStopped so the run can see
 * cancellation. It asks WorkManager to retry on any exception or while queueStatus still reports
 * pending items. schedule registers a 15-minute periodic job and then a one-time job through
 * enqueue, and both wait for a connected network.
 */
package com.evdanor.watch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class UploadWorker extends Worker {
    public UploadWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c,p); }
    @NonNull public Result doWork() {Context x=getApplicationContext();Security s=new Security(x);Store st=new Store(x,s);
        try {
        // The store is closed in finally on every path, including the early success. A failed
        // upload is never reported as failure; Result.retry hands the job back to WorkManager's
        // backoff.
        if (!st.prefs.getBoolean("cloudEnabled",false)) return Result.success(); try {CloudBackup.run(x,st,s,v->st.prefs.edit().putString("lastUploadStatus",v).apply(),this::isStopped); return st.queueStatus().getLong("pending")>0?Result.retry():Result.success();} catch (Exception ignored) {return Result.retry();} } finally {st.close();}}
    /**
     * The connected-network constraint is shared by the one-time and periodic requests.
     */
    static Constraints network() {return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(); }
    //only schedule uploads if the user actually enabled cloud backup
    static void enqueue(Context c) {if (!c.getSharedPreferences("watch",Context.MODE_PRIVATE).getBoolean("cloudEnabled",false)) return; WorkManager.getInstance(c).enqueueUniqueWork("watch-upload",ExistingWorkPolicy.KEEP,new OneTimeWorkRequest.Builder(UploadWorker.class).setConstraints(network()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL,15,TimeUnit.SECONDS).build());}
    /**
     * KEEP leaves any existing periodic job untouched, so calling this at each app start does not
     * reset its 15-minute schedule.
     */
    static void schedule(Context c) {WorkManager.getInstance(c).enqueueUniquePeriodicWork("watch-upload-recovery",ExistingPeriodicWorkPolicy.KEEP,new PeriodicWorkRequest.Builder(UploadWorker.class,15,TimeUnit.MINUTES).setConstraints(network()).build()); enqueue(c);} }
