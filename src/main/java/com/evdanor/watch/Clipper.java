/*
 * Cuts a clip from the first video track of a recording by copying its encoded samples, without
 * re-encoding, into a new MP4 under the cache's "exports" directory. Copying starts at the sync
 * frame at or before `startUs` and stops before `endUs`. Timestamps are shifted so the clip starts
 * at zero. On any failure the partial file is deleted and the error is rethrown; on success the
 * caller receives the file.
 */
package com.evdanor.watch;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class Clipper {
    static File clip(Context context, Uri input, long startUs, long endUs) throws Exception {
        // The span must be positive and at most 600,000,000 µs, which is 10 minutes.
        if (startUs < 0 || endUs <= startUs ||
                endUs - startUs > 600_000_000L) throw new IOException("Choose a clip between 1 second and 10 minutes");
        File directory = new File(context.getCacheDir(), "exports");
        directory.mkdirs();
        File output = File.createTempFile("clip-", ".mp4", directory);
        MediaExtractor extractor = new MediaExtractor(); MediaMuxer muxer = null; boolean started = false;
        try {
            extractor.setDataSource(context, input, null);
            int source = -1;
            for (int track = 0; track < extractor.getTrackCount(); track++) {
                String mime = extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) { source = track; break; }
            }
            if (source < 0) throw new IOException("No video track");
            MediaFormat format = extractor.getTrackFormat(source); extractor.selectTrack(source);
            // Seeking back to a sync frame makes the clip begin on a key frame, so it may start
            // slightly before `startUs`.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            if (extractor.getSampleTime() < 0 || extractor.getSampleTime() >= endUs) throw new IOException("Time outside recording");
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // `started` tells the error path whether `stop` may be called.
            int target = muxer.addTrack(format); muxer.start(); started = true;
            ByteBuffer buffer = ByteBuffer.allocate(8 << 20); MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // For example, base 4,000,000 µs and a sample at 4,033,333 µs gives an output time of
            // 33,333 µs.
            long base = extractor.getSampleTime(); int samples = 0;
            while (extractor.getSampleTime() >= 0 && extractor.getSampleTime() < endUs) {
                buffer.clear(); int size = extractor.readSampleData(buffer, 0); if (size < 0) break;
                // The extractor's sync flag is carried over as the muxer's key-frame flag.
                info.set(0, size, extractor.getSampleTime() - base, (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(target, buffer, info); samples++; extractor.advance();
            }
            if (samples == 0) throw new IOException("Empty clip");
            muxer.stop();
        } catch (Throwable ex) {
            // Both objects are released before the temporary file is deleted and the error
            // propagates.
            extractor.release(); if (muxer != null) { if (started) try { muxer.stop(); } catch (Exception ignored) {} muxer.release(); }
            output.delete(); throw ex;
        }
        extractor.release(); muxer.release(); return output;
    }
}
