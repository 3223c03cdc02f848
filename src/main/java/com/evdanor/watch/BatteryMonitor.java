/*
 * Receives battery broadcasts, turns the raw level into a percentage, and posts a single
 * low-battery notification per discharge. It also queues a "level:charging" report in
 * `service.store.prefs` whenever the 5% bucket or the charging state changes. `send` uploads the
 * pending report as JSON to `cloudUrl` + "/api/device-status" with a bearer token, on one
 * background thread, at most once per minute. The pending entry is removed only after a 200
 * response, and only if no newer reading replaced it during the upload. The receiver thread and
 * the upload thread share state through the preferences and the volatile and atomic fields.
 */
package com.evdanor.watch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class BatteryMonitor extends BroadcastReceiver {
    final WatchService service;
    final ExecutorService executor=Executors.newSingleThreadExecutor();
    final AtomicBoolean sending=new AtomicBoolean();
    volatile long nextAttempt=0;
    volatile int level=-1;
    volatile boolean charging;
    BatteryMonitor(WatchService service){
        this.service=service;
        NotificationChannel channel=new NotificationChannel("battery","Battery alerts",
                NotificationManager.IMPORTANCE_HIGH);
        service.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    @Override public void onReceive(Context context, Intent intent){
        int scale=intent.getIntExtra("scale",100);
        int raw=intent.getIntExtra("level",-1);
        // Readings with a negative level or a non-positive scale are dropped; otherwise, for
        // example, raw 150 with scale 200 gives 75, clamped to 0..100.
        if(raw<0||scale<=0)return;int next=Math.max(0,Math.min(100,raw*100/scale));
        level=next;charging=intent.getIntExtra("plugged",0)!=0;
        // The armed flag is read before the re-arm at 40% below. Firing at 30% or less and
        // re-arming only at 40% or more means one alert per discharge, not one per broadcast.
        boolean armed=service.store.prefs.getBoolean("batteryArmed",true);
        if(level>=40)service.store.prefs.edit().putBoolean("batteryArmed",true).apply();
        if(level<=30&&!charging&&armed){
            service.store.prefs.edit().putBoolean("batteryArmed",false).apply();
            // A `SecurityException` from `notify` is swallowed, so the report logic below still
            // runs.
            try{service.getSystemService(NotificationManager.class).notify(30,
                    new Notification.Builder(service,"battery")
                            .setSmallIcon(android.R.drawable.ic_dialog_alert)
                            .setContentTitle("Tablet battery at "+level+"%")
                            .setContentText("Connect the charger to keep camera recording active.")
                            .setAutoCancel(true).build());}catch(SecurityException ignored){}
        }
        // Queue a report only when the 5% bucket or the charging state changes
        int bucket=level>30?(level/5)*5:30;String signature=bucket+":"+charging;
        // For example, level 47 unplugged gives signature "45:false"; every level at or below 30
        // maps to bucket 30.
        if(!signature.equals(service.store.prefs.getString("batterySignature",""))){
            // This is synchronized with the success branch in `send`, so a new pending value
            // cannot slip in between that branch's compare and its removal.
            synchronized(this){service.store.prefs.edit().putString("batteryPending",level+":"+charging)
                    .putString("batterySignature",signature).apply();}
            // Clearing the throttle lets a fresh reading try an upload right away.
            nextAttempt=0;}
        send();
    }
    void send(){
        if(service.shuttingDown||System.currentTimeMillis()<nextAttempt||
                !service.store.prefs.getBoolean("cloudEnabled",false))return;
        // `compareAndSet` allows only one upload in flight; the `finally` block in the task clears
        // the flag again.
        if(service.store.prefs.getString("batteryPending","").isEmpty()||!sending.compareAndSet(false,true))return;
        // The one-minute throttle is set before the task runs, so failed uploads are retried no
        // sooner than 60,000 ms later.
        nextAttempt=System.currentTimeMillis()+60000;
        executor.submit(()->{
            // The value is re-read on the worker thread, because it may have changed since `send`
            // checked it.
            String pending=service.store.prefs.getString("batteryPending","");
            HttpURLConnection connection=null;
            try{
                String[]parts=pending.split(":");
                byte[]payload=new JSONObject().put("level",Integer.parseInt(parts[0]))
                        .put("charging",Boolean.parseBoolean(parts[1])).toString().getBytes("UTF-8");
                connection=(HttpURLConnection)new URL(service.store.prefs.getString("cloudUrl","")+
                        "/api/device-status").openConnection();
                connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);connection.setRequestMethod("POST");connection.setDoOutput(true);
                connection.setRequestProperty("Authorization","Bearer "+service.security.decrypt(
                        service.store.prefs.getString("cloudToken","")));
                connection.setRequestProperty("Content-Type","application/json");
                connection.setFixedLengthStreamingMode(payload.length);
                try(OutputStream output=connection.getOutputStream()){output.write(payload);}
                // If a newer reading was queued during the upload, the strings differ and the
                // newer value stays pending.
                if(connection.getResponseCode()==200)synchronized(this){
                    if(pending.equals(service.store.prefs.getString("batteryPending","")))
                        service.store.prefs.edit().remove("batteryPending").apply();}
                // A non-200 code keeps the report pending for the next throttled attempt.
                service.status("battery",connection.getResponseCode()==200?"Battery report delivered":
                        "Battery alert pending — reconnect internet");
            }catch(Exception error){service.status("battery","Battery alert pending — reconnect internet");}
            finally{if(connection!=null)connection.disconnect();sending.set(false);}
        });
    }
    /**
     * Tasks already submitted still run after shutdown; later submits are rejected by the
     * executor.
     */
    void close(){executor.shutdown();}
}
