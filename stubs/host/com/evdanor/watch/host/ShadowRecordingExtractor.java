// Host stand-in (Robolectric): its MediaExtractor reads only registered tracks, so a file opened by Uri is first
// registered as one H.264 track holding the file's bytes, as a real extractor would find it in a recording.
package com.evdanor.watch.host;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class ShadowRecordingExtractor extends ShadowMediaExtractor {
    @Implementation @Override protected void setDataSource(Context context, Uri uri, Map<String,String> headers) {
        try (InputStream in=context.getContentResolver().openInputStream(uri)) {addTrack(DataSource.toDataSource(context, uri, headers), MediaFormat.createVideoFormat("video/avc", 640, 480), in.readAllBytes());} catch (IOException | NullPointerException e) {throw new IllegalArgumentException(e);}
        super.setDataSource(context, uri, headers);
    }
}
