package com.evdanor.watch;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class NativeDownload {
    static void save(MainActivity activity, String rawUrl, String body, String csrf) {
        // Any other URL is ignored without a toast, so only the local server is ever contacted.
        if (!rawUrl.startsWith("https://127.0.0.1:8443/")) return;
        // Cookies are read on the caller's thread before the worker starts, so the request carries
        // the current session.
        String cookies = CookieManager.getInstance().getCookie(rawUrl);
        new Thread(() -> {
            Uri item = null; File file = null;
            HttpsURLConnection c = null;
            try {
                // The trust store holds this one certificate, so the handshake succeeds only if
                // the server presents it.
                byte[] cert = new Security(activity).certificate();
                KeyStore tls = KeyStore.getInstance(KeyStore.getDefaultType()); tls.load(null);
                tls.setCertificateEntry("tablet", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
                TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); tm.init(tls);
                SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(null, tm.getTrustManagers(), null);
                c = (HttpsURLConnection) new URL(rawUrl).openConnection();
                c.setSSLSocketFactory(ssl.getSocketFactory()); c.setHostnameVerifier((h, s) -> h.equals("127.0.0.1"));
                // A redirect is not followed, so it fails the status check below; reads may take
                // up to two minutes.
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(120000);
                if (cookies != null) c.setRequestProperty("Cookie", cookies);
                // A non-null body turns the request into a JSON POST with the CSRF header;
                // otherwise it stays a GET.
                if (body != null) {
                    c.setRequestMethod("POST"); c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("X-Watch-CSRF", csrf);
                    byte[] data = body.getBytes("UTF-8"); c.setFixedLengthStreamingMode(data.length);
                    try (OutputStream output = c.getOutputStream()) { output.write(data); }
                }
                // Every status other than 200, including redirects, ends in the catch block.
                if (c.getResponseCode() != 200) throw new IOException("Download failed. Sign in and retry.");
                String name = "evdaNor-" + System.currentTimeMillis() + ".mp4";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues v = new ContentValues(); v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    v.put(MediaStore.Downloads.MIME_TYPE, "video/mp4");
                    v.put(MediaStore.Downloads.RELATIVE_PATH, "Download/evdaNor Watch");
                    // The pending flag keeps the entry hidden from other apps until the copy ends
                    // and it is cleared to 0 below.
                    v.put(MediaStore.Downloads.IS_PENDING, 1);
                    item = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if (item == null) throw new IOException("Cannot create download");
                    try (InputStream in = c.getInputStream(); OutputStream out = activity.getContentResolver().openOutputStream(item)) {
                        if (out == null) throw new IOException("Cannot save file"); copy(in, out);
                    }
                    ContentValues done = new ContentValues(); done.put(MediaStore.Downloads.IS_PENDING, 0);
                    activity.getContentResolver().update(item, done, null, null);
                } else {
                    File dir = activity.getExternalFilesDir("Downloads"); if (dir == null) throw new IOException("Storage unavailable");
                    // The file is assigned before its stream opens, so the catch block can delete
                    // a partial file.
                    dir.mkdirs(); try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file = new File(dir, name))) { copy(in, out); }
                }
                activity.runOnUiThread(() -> Toast.makeText(activity, "Video saved in Downloads / evdaNor Watch", Toast.LENGTH_LONG).show());
                c.disconnect();
            } catch (Exception failure) {
                if (c != null) c.disconnect();
                // A failed MediaStore download loses its half-written entry, so no broken video is
                // left behind.
                if (item != null) activity.getContentResolver().delete(item, null, null);
                if (file != null) file.delete();
                activity.runOnUiThread(() -> Toast.makeText(activity, "Could not save video. Check storage and sign in again.", Toast.LENGTH_LONG).show());
            }
        }, "save-video").start();
    }
    /**
     * Copies in 64 KiB chunks until end of stream; neither stream is closed here, because the
     * callers' try-with-resources blocks close them.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536]; int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }
}
