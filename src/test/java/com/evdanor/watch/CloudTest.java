/*
 * Runs the cloud upload, device-status and live-frame paths of WatchService against a local
 * CloudStandIn HTTPS server, reached through the default SSL socket factory. Before each test, one
 * 10-byte USB recording is stored a minute in the past, so every test starts with exactly one
 * pending upload. Most tests start the service, sign in, then enable cloud through POST /cloud and
 * wait on state changing in the background. They check the result in the cloud object's maps, in
 * the service's SQLite table and preferences, and in the HTTP API.
 */
package com.evdanor.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.evdanor.watch.host.CloudStandIn;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    static final String TOKEN="token-of-the-stand-in-cloud-account";
    /**
     * start lies 60 s before the test begins, so the 50 s recording it spans, ending at
     * start+50000, is already finished by the time the service runs.
     */
    CloudStandIn cloud; ServiceController<WatchService> service; File file; long start=System.currentTimeMillis()-60000;
    @Before public void setUp() throws Exception {
        // Swapping the default SSL socket factory lets the app's uploads reach the local cloud
        // over HTTPS, and Host.network supplies the validated internet network the cloud paths
        // wait for.
        cloud=new CloudStandIn(TOKEN); HttpsURLConnection.setDefaultSSLSocketFactory(cloud.trust().getSocketFactory()); Host.network();
        // The Store is closed right after adding the row so the service opens the database itself
        // later; the file content is the exact bytes compared after upload.
        Store s=new Store(Host.app(),new Security(Host.app())); file=new File(Host.app().getFilesDir(),"usb-1.mp4"); Files.write(file.toPath(),"ten bytes!".getBytes()); s.add("usb",Uri.fromFile(file),start,start+50000); s.close();
    }
    @After public void tearDown() {if (service!=null) service.destroy(); cloud.close();}
    JSONObject enable(String url,String token) throws Exception {return Host.post("/cloud",new JSONObject().put("enabled",true).put("url",url).put("token",token));}

    @Test public void recordingUploadsIsVerifiedAndLeavesTheTablet() throws Exception {
        // The trailing slash on the URL must still produce a valid upload path, and deletion of
        // the local file is the signal that the upload was verified and finished.
        service=Host.start(); Host.signIn(); enable(cloud.url()+"/",TOKEN); Host.until(()->!file.exists());
        java.text.SimpleDateFormat day=new java.text.SimpleDateFormat("yyyy-MM-dd"); day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The cloud key is camera/UTC day/start millis.mp4; for a start of 1700000000000 it would
        // be usb/2023-11-14/1700000000000.mp4, so the day is formatted in UTC, not the JVM zone.
        assertArrayEquals("ten bytes!".getBytes(),cloud.recordings.get("usb/"+day.format(new java.util.Date(start))+"/"+start+".mp4"));
        assertEquals(0,Host.get("/state").getJSONObject("cloud").getLong("pending"));
        assertTrue(Host.get("/recordings").getJSONArray("recordings").getJSONObject(0).getBoolean("cloud"));
    }
    @Test public void refusedTokenKeepsItPendingAndPausesTheQueue() throws Exception {
        // The token is 33 characters, so it passes the 24-character check and the request reaches
        // the cloud, which answers 401.
        service=Host.start(); Host.signIn(); enable(cloud.url(),"a-wrong-token-of-24-chars-or-more");
        // The attempts counter going above zero shows the one upload attempt has completed, so the
        // columns read below are settled.
        Store s=service.get().store; Host.until(()->{try (Cursor c=s.getReadableDatabase().rawQuery("SELECT attempts FROM recordings",null)) {return c.moveToNext()&&c.getInt(0)>0;}});
        // A refused attempt leaves cloud at 0, records the status text and sets a retry time in
        // the future.
        try (Cursor c=s.getReadableDatabase().rawQuery("SELECT cloud,lastError,retryAfter FROM recordings",null)) {c.moveToNext(); assertEquals(0,c.getInt(0)); assertEquals("HTTP 401",c.getString(1)); assertTrue(c.getLong(2)>System.currentTimeMillis());}
        // Besides the per-row retry time, a global cloudBlockedUntil preference pauses the whole
        // queue; the local file must survive and nothing may reach the cloud.
        assertTrue(s.prefs.getLong("cloudBlockedUntil",0)>System.currentTimeMillis()); assertTrue(file.exists()); assertTrue(cloud.recordings.isEmpty());
    }
    @Test public void cloudSettingsAreChecked() throws Exception {
        service=Host.start(); Host.signIn();
        // Plain HTTP and a host other than the cloud's each get the same endpoint error.
        assertEquals("Cloud endpoint must be an HTTPS URL without credentials or query",enable("http://cloud.vendor.example",TOKEN).getString("error"));
        assertEquals("Cloud endpoint must be an HTTPS URL without credentials or query",enable("https://elsewhere.example",TOKEN).getString("error"));
        assertEquals("Cloud token must be at least 24 characters",enable(cloud.url(),"short").getString("error"));
        // None of the rejected requests may switch cloud on.
        assertFalse(service.get().store.prefs.getBoolean("cloudEnabled",false));
    }
    @Test public void uploadWorkerSucceedsWhenOffAndRetriesWhilePending() throws Exception {
        // The parameters are built by hand with a synchronous executor so doWork can be called
        // directly, outside WorkManager.
        WorkerParameters p=new WorkerParameters(UUID.randomUUID(),Data.EMPTY,List.of(),new WorkerParameters.RuntimeExtras(),0,0,Runnable::run,null,null,null,null);
        // With cloud disabled in preferences there is nothing to do, so the worker reports
        // success.
        assertEquals(ListenableWorker.Result.success(),new UploadWorker(Host.app(),p).doWork());
        // The token is encrypted with a new Security instance, the same form the app stores, and
        // the recording added in setUp is still pending.
        Host.app().getSharedPreferences("watch",Context.MODE_PRIVATE).edit().putBoolean("cloudEnabled",true).putString("cloudUrl","https://backup.worker.example:1").putString("cloudToken",new Security(Host.app()).encrypt(TOKEN)).commit();
        // Once enabled with a pending recording that this endpoint does not take, the worker asks
        // WorkManager to retry.
        assertEquals(ListenableWorker.Result.retry(),new UploadWorker(Host.app(),p).doWork());
    }
    @Test public void lowBatteryNotifiesOncePerDischargeAndReports() throws Exception {
        service=Host.start(); Host.signIn(); enable(cloud.url(),TOKEN); NotificationManager n=Host.app().getSystemService(NotificationManager.class);
        // An unplugged level of 25 out of 100 is 25%, which must raise notification 30 and a
        // status report to the cloud.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level",25).putExtra("scale",100).putExtra("plugged",0)); Host.idle();
        assertEquals("Tablet battery at 25%",shadowOf(n).getNotification(30).extras.getString("android.title")); Host.until(()->cloud.deviceStatus!=null);
        assertEquals(25,cloud.deviceStatus.getInt("level")); assertFalse(cloud.deviceStatus.getBoolean("charging"));
        // A further drop to 20% while still unplugged is the same discharge, so no second
        // notification may appear after cancelAll.
        n.cancelAll(); Host.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level",20).putExtra("scale",100).putExtra("plugged",0)); Host.idle();
        assertNull(shadowOf(n).getNotification(30));
    }
    @Test public void liveFramesGoOnlyWhileAViewerWatches() throws Exception {
        service=Host.start(); Host.signIn(); enable(cloud.url(),TOKEN);
        ((HttpsURLConnection)new URL(cloud.url()+"/view/watched").openConnection()).getResponseCode();
        CloudLive.offer(service.get(),"watched",new byte[]{1,2,3}); CloudLive.offer(service.get(),"unwatched",new byte[]{1,2,3});
        // After the watched frame arrives, the half-second sleep gives the unwatched frame time to
        // be sent before its absence is asserted.
        Host.until(()->cloud.frames.containsKey("watched")); Thread.sleep(500); assertFalse(cloud.frames.containsKey("unwatched"));
    }
}
