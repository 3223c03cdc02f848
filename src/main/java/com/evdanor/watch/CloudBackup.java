/*
 * Uploads pending local recordings to a configured cloud server one at a time and marks each
 * verified upload in the recordings table. run lets only one pass proceed at a time. transfer
 * checks the enabled flag, any server-imposed pause and a validated internet network, then reads
 * up to 64 due rows oldest first. Each row is hashed with digest, streamed by PUT through open,
 * and counted as uploaded only once the server's JSON receipt matches the hash, size and key. The
 * first failure sets a backoff on that row and ends the pass.
 */
package com.evdanor.watch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class CloudBackup {
    /**
     * Process-wide flag that run claims with compareAndSet and releases in its finally block, even
     * when transfer throws.
     */
    private static final AtomicBoolean active = new AtomicBoolean();

    /**
     * Service adapter: status messages are tagged "cloud", and cancellation follows the service's
     * shuttingDown field.
     */
    static void run(WatchService service) { run(service, service.store, service.security, s -> service.status("cloud", s), () -> service.shuttingDown); }
    static void run(Context context, Store store, Security security, Consumer<String> status, BooleanSupplier cancelled) {
        // A second concurrent call returns at once instead of waiting, so two passes never upload
        // the same rows in parallel.
        if (!active.compareAndSet(false, true)) return;
        try { transfer(context, store, security, status, cancelled); } finally { active.set(false); }
    }
    static void transfer(Context context, Store store, Security security, Consumer<String> status, BooleanSupplier cancelled) {
        if (!store.prefs.getBoolean("cloudEnabled", false)) return;
        // cloudBlockedUntil is written below after a 429 or 401 and pauses the whole queue, not
        // just one row.
        if (store.prefs.getLong("cloudBlockedUntil", 0) > System.currentTimeMillis()) return;
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // The network needs both the validated and the internet capability; with no active network
        // the capabilities come back null.
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) { status.accept("Offline — recordings queued on tablet"); return; }
        String base = store.prefs.getString("cloudUrl", "");
        if (base.isEmpty()) return;
        // After 20 seconds the loop starts no new uploads, but an upload already in progress runs
        // to completion or timeout.
        long cycleDeadline = System.currentTimeMillis() + 20_000;
        // retryAfter<=now skips rows still in backoff, and a successful upload resets retryAfter
        // to 0 so the row stays selectable only while cloud=0.
        try (Cursor rows = store.getReadableDatabase().rawQuery("SELECT id,camera,uri,start,end,size,attempts FROM recordings WHERE cloud=0 AND retryAfter<=? ORDER BY start LIMIT 64", new String[]{"" + System.currentTimeMillis()})) {
            while (!cancelled.getAsBoolean() && rows.moveToNext() && System.currentTimeMillis() < cycleDeadline) {
                HttpURLConnection connection = null;
                // HTTP status of the upload; stays 0 when the request never got a response.
                int code = 0;
                long id = rows.getLong(0);
                try {
                    String token = security.decrypt(store.prefs.getString("cloudToken", ""));
                    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT); day.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The object key is the camera value, the UTC day of the start time and the
                    // start millis with .mp4, so the same row always maps to the same key on
                    // retry.
                    String key = rows.getString(1) + "/" + day.format(new Date(rows.getLong(3))) + "/" + rows.getLong(3) + ".mp4";
                    Uri local = Uri.parse(rows.getString(2));
                    // The file is read twice, once here for the hash and again for the body,
                    // because the hash is sent as a header before the body.
                    String sha256 = digest(context, local);
                    connection = (HttpURLConnection) new URL(base + "/recordings/" + key).openConnection();
                    // Redirects are not followed, so a 3xx response counts as refused and takes
                    // the backoff path.
                    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(45_000); connection.setRequestMethod("PUT"); connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Content-Type", "video/mp4");
                    connection.setRequestProperty("X-Recording-End", "" + rows.getLong(4)); connection.setRequestProperty("X-Recording-SHA256", sha256);
                    // URLEncoder encodes spaces as "+", which is rewritten to %20.
                    connection.setRequestProperty("X-Camera-Name", URLEncoder.encode(store.cameraName(rows.getString(1)), "UTF-8").replace("+", "%20"));
                    // The body must be exactly the size column's byte count; a file of any other
                    // length makes the connection fail and sends the row to backoff.
                    connection.setFixedLengthStreamingMode(rows.getLong(5));
                    try (InputStream input = open(context, local); OutputStream output = connection.getOutputStream()) { NativeDownload.copy(input, output); }
                    code = connection.getResponseCode();
                    if (code == 200 || code == 201) {
                        // The server must echo back a receipt matching the uploaded checksum, size and key.
                        try (InputStream responseBody = connection.getInputStream(); ByteArrayOutputStream buffered = new ByteArrayOutputStream()) {
                            byte[] data = new byte[1024]; int read;
                            // A receipt larger than 8192 bytes is rejected as invalid.
                            while ((read = responseBody.read(data)) != -1) { if (buffered.size() + read > 8192) throw new IOException("Invalid cloud receipt"); buffered.write(data, 0, read); }
                            JSONObject receipt = new JSONObject(new String(buffered.toByteArray(), "UTF-8"));
                            if (!sha256.equals(receipt.optString("sha256")) || receipt.optLong("size", -1) != rows.getLong(5) || !key.equals(receipt.optString("key"))) throw new IOException("Cloud checksum receipt mismatch");
                        }
                        // The row is marked uploaded only after the receipt check; lastError and
                        // retryAfter are cleared.
                        ContentValues update = new ContentValues(); update.put("cloud", 1); update.put("lastError", ""); update.put("retryAfter", 0); store.getWritableDatabase().update("recordings", update, "id=?", new String[]{"" + id});
                        // With cloudPrimary set, the local copy is removed once the upload is
                        // verified.
                        if (store.prefs.getBoolean("cloudPrimary", false)) store.removeVerifiedLocal(id, local);
                        status.accept("Upload verified · " + new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()));
                    } else throw new IOException("Cloud refused recording: " + connection.getResponseCode());
                } catch (Exception error) {
                    // Exponential backoff on the attempt count before this failure: 0 gives 10 s,
                    // 2 gives 40 s, and 5 or more gives 320 s, capped at 300 s.
                    long delay = Math.min(5 * 60_000L, (1L << Math.min(rows.getInt(6), 5)) * 10_000L);
                    // 429 and 401 get fixed delays of 15 and 5 minutes; other failures get up to 3
                    // s of random jitter added.
                    if (code == 429) delay = 15 * 60_000L; else if (code == 401) delay = 5 * 60_000L; else delay += new Random().nextInt(3000);
                    if (code == 429 || code == 401) store.prefs.edit().putLong("cloudBlockedUntil", System.currentTimeMillis() + delay).apply();
                    // lastError holds "HTTP" plus the status when a response arrived, otherwise
                    // the exception's class name.
                    store.getWritableDatabase().execSQL("UPDATE recordings SET attempts=attempts+1,retryAfter=?,lastError=? WHERE id=?", new Object[]{System.currentTimeMillis() + delay, code > 0 ? "HTTP " + code : error.getClass().getSimpleName(), id});
                    status.accept(code == 429 ? "Cloud limit reached — uploads paused; local recordings retained" : "Upload pending — retrying automatically; local copy retained");
                    // A failed upload ends this cycle; the row is retried after its delay.
                    break;
                } finally { if (connection != null) connection.disconnect(); }
            }
        } catch (Exception error) { status.accept("Upload queue paused — check storage and connection"); }
    }

    static String digest(Context context, Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Hashed in 64 KiB chunks, so the whole recording is never loaded into memory.
        try (InputStream input = open(context, uri)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        // Each byte becomes two lowercase hex digits, giving a 64-character string that the
        // receipt's sha256 field must match.
        StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255)); return hex.toString();
    }

    static InputStream open(Context context, Uri uri) throws Exception {
        // file: URIs are opened directly from their path; every other scheme goes through the
        // content resolver.
        InputStream stream = uri.getScheme().equals("file") ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
        // A null stream from the resolver becomes an IOException, so callers handle it like any
        // other read failure.
        if (stream == null) throw new IOException("Local recording unavailable"); return stream;
    }
}
