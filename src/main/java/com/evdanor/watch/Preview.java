/*
 * Downscales a semi-planar YUV 4:2:0 frame by nearest-neighbour sampling to at most 640 pixels
 * wide and encodes it as JPEG at quality 55. Luma is sampled per pixel. Chroma is copied as
 * interleaved byte pairs into an NV21 buffer.
 */
package com.evdanor.watch;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class Preview {
    static byte[] jpeg(byte[] y420, int width, int height) throws IOException {
        int targetWidth = Math.min(width, 640) & ~1;
        // For a 1920x1080 frame the width is 640 and the height is 1080*640/1920 = 360. Both are
        // kept even, and the height is at least 2, because the chroma is subsampled by two.
        int targetHeight = Math.max(2, height * targetWidth / width & ~1);
        byte[] out = new byte[targetWidth * targetHeight * 3 / 2];
        for (int y = 0; y < targetHeight; y++) {
            int sourceY = y * height / targetHeight;
            for (int x = 0; x < targetWidth; x++) {
                int sourceX = x * width / targetWidth;
                out[y * targetWidth + x] = y420[sourceY * width + sourceX];
            }
        }
        int outputUv = targetWidth * targetHeight;
        for (int y = 0; y < targetHeight / 2; y++) {
            int sourceY = height / 2 * y / (targetHeight / 2);
            for (int x = 0; x < targetWidth; x += 2) {
                // Clearing the low bit keeps each read on the first byte of a chroma pair. For
                // 1920 wide, x=2 maps to 6.
                int sourceX = (x * width / targetWidth) & ~1;
                int source = width * height + sourceY * width + sourceX;
                int destination = outputUv + y * targetWidth + x;
                out[destination] = y420[source];
                out[destination + 1] = y420[source + 1];
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new YuvImage(out, ImageFormat.NV21, targetWidth, targetHeight, null).compressToJpeg(new Rect(0,0,targetWidth,targetHeight), 55, stream);
        return stream.toByteArray();
    }
}
