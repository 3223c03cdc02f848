/*
 * Tests the tablet-side MainActivity.Bridge actions together with a running WatchService and a
 * plugged-in USB camera. Each test starts the activity and the service from the intent the
 * activity sent, signs in, and copies the session cookie into the WebView's CookieManager. That
 * cookie lets downloads run through the bridge and the download listener. The tests cover choosing
 * a storage folder, opening the cloud archive, saving clips and recordings to Downloads, and
 * sending the back button to the page.
 */
package com.evdanor.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.evdanor.watch.host.DownloadsStandIn;
import com.evdanor.watch.host.FolderStandIn;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabletTest {
    /**
     * Bridge is an inner class, so it is created from the running activity and acts on that
     * activity.
     */
    ActivityController<MainActivity> activity; ServiceController<WatchService> service; MainActivity.Bridge bridge;
    @Before public void launch() throws Exception {
        Host.plugIn(); shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA,Manifest.permission.POST_NOTIFICATIONS);
        activity=Robolectric.buildActivity(MainActivity.class).setup(); service=Robolectric.buildService(WatchService.class,shadowOf(Host.app()).getNextStartedService()).create().startCommand(0,1);
        // Host.cookie is cleared first; the cookie from signIn is copied to the WebView cookie
        // store, so requests made outside Host carry the same session.
        Host.until(()->service.get().server!=null); Host.cookie=""; Host.signIn(); CookieManager.getInstance().setCookie("https://127.0.0.1:8443/","watch="+Host.cookie); bridge=activity.get().new Bridge();
    }
    @After public void stop() {service.destroy(); activity.destroy();}
    /**
     * Switches the USB camera through the API, then waits until the recorder's own state matches,
     * since the switch completes in the background.
     */
    void usb(boolean on) throws Exception {Host.post("/toggle",new JSONObject().put("id","usb").put("enabled",on)); Host.until(()->on==service.get().usb.isRecording());}

    @Test public void storageIsChosenOnlyWhileCamerasAreOffAndUsed() throws Exception {
        usb(true); bridge.chooseStorage(); Host.idle();
        // While a camera records, choosing storage only shows a toast and opens no picker.
        assertEquals("Stop all cameras before changing storage",ShadowToast.getTextOfLatestToast()); assertNull(shadowOf(activity.get()).getNextStartedActivityForResult());
        usb(false); bridge.chooseStorage(); Host.idle(); ShadowActivity.IntentForResult picker=shadowOf(activity.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,picker.intent.getAction());
        // Returning the folder tree as the picker's result must save its URI in the "tree"
        // preference.
        FolderStandIn.register(); shadowOf(activity.get()).receiveResult(picker.intent,Activity.RESULT_OK,new Intent().setData(FolderStandIn.tree()));
        assertEquals(FolderStandIn.tree().toString(),service.get().store.prefs.getString("tree",null));
        // This short recording is written to the chosen folder; the one made earlier went to
        // internal storage.
        usb(true); Thread.sleep(300); usb(false); Host.idle();
        JSONArray r=Host.get("/recordings").getJSONArray("recordings"); String[] files=FolderStandIn.folder().list();
        // Two rows exist but the folder holds one file; the newest row, listed first, is the one
        // in the folder and has its size.
        assertEquals(2,r.length()); assertEquals(1,files.length); assertEquals(new File(FolderStandIn.folder(),files[0]).length(),r.getJSONObject(0).getLong("size"));
        // Returning to internal storage removes the tree preference entirely.
        bridge.internalStorage(); Host.idle(); assertFalse(service.get().store.prefs.contains("tree"));
    }
    @Test public void cloudArchiveOpensOnlyHttps() throws Exception {
        // An http address must not open anything.
        service.get().store.prefs.edit().putString("cloudUrl","http://cloud.vendor.example").commit(); bridge.openCloudArchive(); Host.idle(); assertNull(shadowOf(activity.get()).getNextStartedActivity());
        service.get().store.prefs.edit().putString("cloudUrl","https://cloud.vendor.example:9443").commit(); bridge.openCloudArchive(); Host.idle();
        // An https address, port included, is opened as given in an ACTION_VIEW intent.
        Intent view=shadowOf(activity.get()).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW,view.getAction()); assertEquals("https://cloud.vendor.example:9443",view.getDataString());
    }
    @Test public void clipAndRecordingDownloadsArriveInDownloads() throws Exception {
        Robolectric.setupContentProvider(DownloadsStandIn.class,"media"); DownloadsStandIn.items.clear();
        // The 20-byte file is stored as a 60 s recording from 1000 to 61000.
        File f=new File(Host.app().getFilesDir(),"rec.mp4"); Files.write(f.toPath(),"recorded video bytes".getBytes()); service.get().store.add("usb",Uri.fromFile(f),1000,61000);
        long id=Host.get("/recordings").getJSONArray("recordings").getJSONObject(0).getLong("id");
        // The clip covers seconds 0 to 5 and uses the current CSRF token; success is shown by a
        // toast.
        bridge.exportClip(id,0,5,Host.csrf); Host.until(()->"Video saved in Downloads / evdaNor Watch".equals(ShadowToast.getTextOfLatestToast()));
        // A WebView download of the full recording is the second item in Downloads.
        shadowOf(activity.get().web).getDownloadListener().onDownloadStart("https://127.0.0.1:8443/video?id="+id+"&download=1","",null,"video/mp4",20); Host.until(()->DownloadsStandIn.items.size()==2);
        // Both saved files must be in the "evdaNor Watch" folder and equal the recording's 20
        // bytes; each file's length is awaited because copying may still be running.
        for (File d:DownloadsStandIn.items.values()) {assertEquals("evdaNor Watch",d.getParentFile().getName()); Host.until(()->d.length()==20); assertArrayEquals("recorded video bytes".getBytes(),Files.readAllBytes(d.toPath()));}
        ShadowToast.reset(); CookieManager.getInstance().removeAllCookies(null);
        // With the WebView cookies removed, the same download has no session and must fail with a
        // toast.
        shadowOf(activity.get().web).getDownloadListener().onDownloadStart("https://127.0.0.1:8443/video?id="+id+"&download=1","",null,"video/mp4",20);
        Host.until(()->"Could not save video. Check storage and sign in again.".equals(ShadowToast.getTextOfLatestToast()));
    }
    @Test public void backIsHandedToThePage() {
        // Back is not handled natively; the activity runs goBack in the page when the page defines
        // it.
        activity.get().onBackPressed(); assertEquals("window.goBack ? goBack() : null",shadowOf(activity.get().web).getLastEvaluatedJavascript());
    }
}
