/*
 * Uploads a camera's JPEG preview frames to a cloud server, but only while the cloud reports that
 * someone is watching that camera's live view. Callers hand each captured frame to offer, which
 * checks the per-camera Lease and hands the network work to a shared pool of two sender threads.
 * Each job first asks the live-demand endpoint, at most every 30 seconds, whether a viewer is
 * active. It then posts the frame if one is. The Lease's busy flag is claimed in offer and
 * released in the job's finally block, so each camera has at most one job in flight.
 */
package com.evdanor.watch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Asks the cloud whether a camera's live view is being watched and uploads JPEG
 * preview frames, at most one every 1.4 seconds, only while a viewer is active.
 */
final class CloudLive {
    /**
     * Shared by every camera, so with more than two jobs pending the extra ones wait in the pool's
     * queue.
     */
    private static final ExecutorService senders = Executors.newFixedThreadPool(2);
    /**
     * Keyed by camera id, with a Lease created on that camera's first offer.
     */
    private static final ConcurrentHashMap<String, Lease> leases = new ConcurrentHashMap<>();

    static void offer(final WatchService service, final String camera, final byte[] frame) {
        // Frames larger than 512 KiB (524,288 bytes) are dropped before any lease state is
        // touched.
        if (service.shuttingDown || !service.store.prefs.getBoolean("cloudEnabled", false) || frame.length > 512 * 1024) {
            return;
        }
        final long now = System.currentTimeMillis();
        Lease lease = leases.computeIfAbsent(camera, id -> new Lease());
        // The busy compareAndSet comes last, so busy is only claimed when a job will really be
        // submitted and release it. Example: with frameAt at 10,000 and now at 11,000, the gap of
        // 1,000 ms is under 1,400 ms and the frame is skipped.
        if ((now < lease.checkAt && !lease.viewed) || now - lease.frameAt < 1400 || !lease.busy.compareAndSet(false, true)) {
            return;
        }
        senders.submit(() -> {
            HttpURLConnection connection = null;
            try {
                String url = service.store.prefs.getString("cloudUrl", "");
                if (url.isEmpty()) {
                    return;
                }
                String token = service.security.decrypt(service.store.prefs.getString("cloudToken", ""));
                // checkAt is moved forward before the request, so a slow or failing demand check
                // still waits 30 seconds before the next one.
                if (System.currentTimeMillis() >= lease.checkAt) {
                    lease.checkAt = System.currentTimeMillis() + 30_000;
                    connection = (HttpURLConnection) new URL(url + "/live-demand/" + camera).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(3_000);
                    connection.setReadTimeout(4_000);
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    if (connection.getResponseCode() == 200) {
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[256];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Caps the lease reply at 2,048 bytes; a longer body throws into
                                // the catch, which pauses live upload.
                                if (output.size() + read > 2048) {
                                    throw new IOException("Invalid preview lease");
                                }
                                output.write(buffer, 0, read);
                            }
                            // A reply without an "active" key counts as not viewed.
                            lease.viewed = new JSONObject(output.toString("UTF-8")).optBoolean("active");
                        }
                    } else {
                        lease.viewed = false;
                    }
                    // Nulling the connection keeps the finally block from disconnecting it a
                    // second time once the variable is reused for the upload.
                    connection.disconnect();
                    connection = null;
                }
                // Send only while a viewer is attached and the frame is still fresh.
                if (!lease.viewed || System.currentTimeMillis() - now > 2_000) {
                    // now is the time the frame was offered; if the demand check took, say, 2,500
                    // ms, this stale frame is dropped.
                    return;
                }
                // Set before the upload starts, so the 1.4-second throttle runs from the send
                // attempt even if the upload then fails.
                lease.frameAt = System.currentTimeMillis();
                connection = (HttpURLConnection) new URL(url + "/live/" + camera).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(3_000);
                connection.setReadTimeout(3_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "image/jpeg");
                // Carries the capture time taken in offer, not the send time.
                connection.setRequestProperty("X-Frame-Time", String.valueOf(now));
                connection.setFixedLengthStreamingMode(frame.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(frame);
                }
                // Only a 204 reply updates the status; other codes leave it as it was.
                if (connection.getResponseCode() == 204) {
                    service.status("cloudLive", "Live connected · on demand");
                }
            } catch (Exception ex) {
                // Any failure in either request stops sending and defers the next demand check by
                // 30 seconds.
                lease.viewed = false;
                lease.checkAt = System.currentTimeMillis() + 30_000;
                service.status("cloudLive", "Live paused — check internet");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Always released, so the next offer for this camera can start a job.
                lease.busy.set(false);
            }
        });
    }

    /**
     * Written on sender threads and read in offer on the caller's thread, hence the volatile
     * fields and the atomic busy flag.
     */
    static class Lease {
        final AtomicBoolean busy = new AtomicBoolean();
        volatile boolean viewed;
        volatile long checkAt, frameAt;
    }
}
