package com.evdanor.watch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.MessageDigest;

import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView web;
    Handler main = new Handler();

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        boolean granted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        if (granted) launch();
        else requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[] { Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS } : new String[] { Manifest.permission.CAMERA }, 44);
    }
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        super.onRequestPermissionsResult(c, p, r);
        // Only the first result, the camera, decides; a denied notification permission does not
        // block launch. An empty result array, from a cancelled request, shows the settings
        // dialog.
        if (c == 44 && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) launch();
        else new AlertDialog.Builder(this).setMessage("Camera permission is required to connect the USB camera. Enable it in App settings.").setPositiveButton("Settings", (d, w) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())))).show();
    }
    void launch() {
        // The service is started first so that waitForServer has a server to wait for.
        startForegroundService(new Intent(this, WatchService.class));
        web = new WebView(this); setContentView(web);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new Bridge(), "Tablet");
        // Page downloads are routed through NativeDownload with no body and no name.
        web.setDownloadListener((u, ua, cd, mimetype, length) -> NativeDownload.save(this, u, null, null));
        web.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView from loading any URL outside the local server
            // origin.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return !r.getUrl().toString().startsWith("https://127.0.0.1:8443/"); }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // Compares the presented certificate's encoded bytes with the app's own
                // certificate; a mismatch, another host or any exception falls through to cancel.
                try { byte[] got = SslCertificate.saveState(e.getCertificate()).getByteArray("x509-certificate");
                  if (e.getUrl().startsWith("https://127.0.0.1:8443/") && MessageDigest.isEqual(got, new Security(MainActivity.this).certificate())) { h.proceed(); return; } } catch (Exception ignored) {}
                h.cancel();
            }
        });
        waitForServer(0);
    }
    /**
     * Retries every 250 ms; i runs from 0 to 40, giving 41 checks over about 10 seconds before
     * showing the failure toast.
     */
    void waitForServer(int i) {
        if (WatchService.instance != null && WatchService.instance.server != null) { web.loadUrl("https://127.0.0.1:8443/"); return; }
        if (i >= 40) { Toast.makeText(this, "Server failed to start. Reopen the app.", Toast.LENGTH_LONG).show(); return; }
        main.postDelayed(() -> waitForServer(i + 1), 250);
    }
    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 51 && result == RESULT_OK && data != null) {
            try {
                Uri tree = data.getData();
                // A persistable grant keeps access to the folder across restarts; if it throws,
                // the folder is not saved.
                getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getSharedPreferences("watch", MODE_PRIVATE).edit().putString("tree", tree.toString()).commit();
                Toast.makeText(this, "Recording folder selected", Toast.LENGTH_SHORT).show();
            } catch (Exception e) { Toast.makeText(this, "Folder access was not granted", Toast.LENGTH_LONG).show(); }
        }
    }
    /**
     * While the WebView exists, back is handed to the page's goBack, and the activity itself is
     * not closed by back.
     */
    @Override public void onBackPressed() { if (web != null) web.evaluateJavascript("window.goBack ? goBack() : null", null); else super.onBackPressed(); }
    @Override public void onDestroy() { if (web != null) { web.removeJavascriptInterface("Tablet"); web.destroy(); } super.onDestroy(); }
    /**
     * JavaScript calls arrive off the UI thread, so work that touches the UI is posted with
     * runOnUiThread.
     */
    class Bridge {
        @JavascriptInterface public void chooseStorage() {
            runOnUiThread(() -> {
                // Storage cannot change while any camera is enabled; with no service running, the
                // picker still opens.
                if (WatchService.instance != null && WatchService.instance.enabled.containsValue(true)) { Toast.makeText(MainActivity.this, "Stop all cameras before changing storage", Toast.LENGTH_LONG).show(); return; }
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(i, 51);
            });
        }
        @JavascriptInterface public void internalStorage() {
            runOnUiThread(() -> {
                WatchService service = WatchService.instance;
                // Unlike chooseStorage, this refuses when no service is running, because it needs
                // the service's preferences.
                if (service == null || service.enabled.containsValue(true)) { Toast.makeText(MainActivity.this, "Stop all cameras before changing storage", Toast.LENGTH_LONG).show(); return; }
                service.store.prefs.edit().remove("tree").apply();
            });
        }
        @JavascriptInterface public void openCloudArchive() {
            runOnUiThread(() -> {
                WatchService service = WatchService.instance;
                if (service == null) { return; }
                String value = service.store.prefs.getString("cloudUrl", "");
                // Only https addresses are handed to an outside viewer; anything else, including
                // the empty default, is ignored.
                if (value.startsWith("https://")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                }
            });
        }
        /**
         * Runs on the bridge thread and packs the clip id and time range as JSON for
         * NativeDownload; any error is silently dropped.
         */
        @JavascriptInterface public void exportClip(long id, double from, double to, String name) {
            try {
                String body = new JSONObject().put("id", id).put("from", from).put("to", to).toString();
                NativeDownload.save(MainActivity.this, "https://127.0.0.1:8443/clip", body, name);
            } catch (Exception ignored) {}
        }
    }
}
