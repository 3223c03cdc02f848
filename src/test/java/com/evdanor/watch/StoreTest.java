/*
 * Tests Security and Store directly, without the HTTP server. Security must decrypt a token sealed
 * by a different instance, reject text it did not seal and keep one certificate across instances.
 * Store must create and update cameras with checks on name and RTSP address. It must also filter
 * recordings by camera and by time overlap, list the newest first, report file sizes and count
 * uploads still pending.
 */
package com.evdanor.watch;

import static org.junit.Assert.*;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test public void tokenDecryptsInANewInstance() throws Exception {
        String sealed=new Security(Host.app()).encrypt("a cloud token of 24 chars");
        assertEquals("a cloud token of 24 chars",new Security(Host.app()).decrypt(sealed));
        // Text not sealed by the app's key must throw instead of returning a value.
        assertThrows(Exception.class,()->new Security(Host.app()).decrypt("bm90IGVuY3J5cHRlZCBieSB0aGlzIGFwcA=="));
        // Two instances must return identical certificate bytes, so the certificate persists
        // rather than being generated for each instance.
        assertArrayEquals(new Security(Host.app()).certificate(),new Security(Host.app()).certificate());
    }
    @Test public void camerasAreSavedUpdatedAndChecked() throws Exception {
        Store s=new Store(Host.app(),new Security(Host.app()));
        // An empty id creates a camera and returns its new id.
        String id=s.saveCamera(new JSONObject().put("id","").put("name","Gate").put("source","rtsp://10.0.0.2/live"));
        // Saving with an existing id updates that camera in place, so the count stays 1.
        assertEquals(id,s.saveCamera(new JSONObject().put("id",id).put("name","Front gate").put("source","rtsp://10.0.0.2/live")));
        assertEquals("Front gate",s.cameraName(id)); assertEquals(1,s.cameras().length());
        // A name of only whitespace counts as empty.
        assertEquals("Enter a camera name",assertThrows(IOException.class,()->s.saveCamera(new JSONObject().put("name"," ").put("source","rtsp://x/"))).getMessage());
        assertEquals("Invalid RTSP address",assertThrows(IOException.class,()->s.saveCamera(new JSONObject().put("name","Yard").put("source","http://x/"))).getMessage());
    }
    @Test public void recordingsFilterByOverlapAndCountPending() throws Exception {
        Store s=new Store(Host.app(),new Security(Host.app())); File f=new File(Host.app().getFilesDir(),"a.mp4"); Files.write(f.toPath(),new byte[10]);
        // The same 10-byte file backs both rows, spanning 1000-2000 and 3000-4000.
        s.add("usb",Uri.fromFile(f),1000,2000); s.add("7",Uri.fromFile(f),3000,4000);
        // Newest first: the camera "7" row, starting at 3000, comes before the usb row.
        JSONArray all=s.recordings("",0,Long.MAX_VALUE); assertEquals(2,all.length()); assertEquals("7",all.getJSONObject(0).getString("camera"));
        // A range matches rows that overlap it: 1500-2500 catches 1000-2000, 2001-2999 falls
        // between both rows, and camera "7" has nothing before 3000.
        assertEquals(1,s.recordings("",1500,2500).length()); assertEquals(0,s.recordings("",2001,2999).length()); assertEquals(0,s.recordings("7",0,2000).length());
        // The size comes from the file, and both new rows count as pending upload.
        assertEquals(10,all.getJSONObject(0).getLong("size")); assertEquals(2,s.queueStatus().getLong("pending"));
        // An unknown recording id raises FileNotFoundException.
        assertThrows(java.io.FileNotFoundException.class,()->s.recording(99));
    }
}
