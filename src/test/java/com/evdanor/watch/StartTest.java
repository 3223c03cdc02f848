/*
 * Tests how MainActivity starts, using Robolectric controllers. With camera and notification
 * permissions granted, it must ask for WatchService and load the local HTTPS page, whose HTML,
 * script and stylesheet come with their content types and a Content-Security-Policy header. When
 * the camera permission is denied, it must show a dialog that leads to the app's system settings,
 * and it must not start the service.
 */
package com.evdanor.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void grantedStartsServiceAndLoadsThePage() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA,Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> a=Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric does not start services by itself, so the intent the activity sent is taken
        // and the service is built from it.
        Intent started=shadowOf(Host.app()).getNextStartedService(); assertEquals(WatchService.class.getName(),started.getComponent().getClassName());
        ServiceController<WatchService> s=Robolectric.buildService(WatchService.class,started).create().startCommand(0,1);
        try {
            // The WebView loads the page only once the server is up.
            Host.until(()->"https://127.0.0.1:8443/".equals(shadowOf(a.get().web).getLastLoadedUrl()));
            // A fresh install has no password yet, and requests from the tablet count as local.
            assertFalse(Host.get("/meta").getBoolean("configured")); assertTrue(Host.get("/meta").getBoolean("local"));
            Host.get("/"); assertEquals(200,Host.code); assertTrue(new String(Host.bytes).contains("<script src=\"ui.js\"")); assertTrue(new String(Host.bytes).contains("href=\"style.css\""));
            // Each pair is a path and its expected Content-Type; every asset must also carry a
            // policy that limits scripts to the same origin.
            for (String[] asset:new String[][]{{"/","text/html; charset=utf-8"},{"/ui.js","text/javascript"},{"/style.css","text/css"}}) {
                Host.get(asset[0]); assertEquals(asset[1],Host.headers.get("Content-Type").get(0)); assertTrue(Host.headers.get("Content-Security-Policy").get(0).startsWith("default-src 'self'; script-src 'self'"));
            }
            // bytes still holds the last asset fetched in the loop, the stylesheet.
            assertTrue(new String(Host.bytes).contains(".tile"));
        } finally {s.destroy(); a.destroy();}
    }
    @Test public void deniedShowsTheSettingsDialog() {
        MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get(); shadowOf(a).clearNextStartedActivities();
        // The result is delivered directly with request code 44 and a denied camera permission.
        a.onRequestPermissionsResult(44,new String[]{Manifest.permission.CAMERA},new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog d=ShadowAlertDialog.getLatestAlertDialog(); assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,shadowOf(a).getNextStartedActivity().getAction());
        // No service may be started after a refusal.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
