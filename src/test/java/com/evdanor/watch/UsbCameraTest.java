package com.evdanor.watch;

import static org.junit.Assert.*;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    ServiceController<WatchService> service;
    @After public void stop() {if (service!=null) service.destroy();}
    static JSONObject usb() throws Exception {return Host.get("/state").getJSONArray("cameras").getJSONObject(0);}

    @Test public void recordsAndShowsTheLiveImage() throws Exception {
        Host.plugIn(); service=Host.start(); Host.signIn();
        Host.post("/toggle",new JSONObject().put("id","usb").put("enabled",true)); Host.until(()->service.get().frames.containsKey("usb")&&"Recording".equals(service.get().states.get("usb")));
        assertEquals("Recording",usb().getString("state"));
        Host.get("/frame?camera=usb"); assertEquals(200,Host.code); assertEquals(640,ImageIO.read(new ByteArrayInputStream(Host.bytes)).getWidth());
        assertEquals("Stop USB recording before changing quality",Host.post("/quality",new JSONObject().put("quality","1280x720")).getString("error"));
        Host.post("/toggle",new JSONObject().put("id","usb").put("enabled",false)); Host.idle();
        JSONArray r=Host.get("/recordings?camera=usb").getJSONArray("recordings"); assertEquals(1,r.length()); assertTrue(r.getJSONObject(0).getLong("size")>0);
        Host.get("/video?id="+r.getJSONObject(0).getLong("id")); assertEquals(r.getJSONObject(0).getLong("size"),Host.bytes.length);
        Host.post("/quality",new JSONObject().put("quality","1280x720")); assertEquals(200,Host.code); Host.idle();
        assertEquals(1280,service.get().usb.getPreviewSize().width); assertTrue(Host.get("/state").getJSONObject("usb").getJSONArray("sizes").toString().contains("1920x1080"));
    }
    @Test public void autoQualityTakesTheLargestUpTo1080p() throws Exception {
        Host.plugIn(); service=Host.start(); assertEquals(1920,service.get().usb.getPreviewSize().width);
    }
    @Test public void withoutADeviceTheStateSaysSo() throws Exception {
        service=Host.start(); Host.signIn(); assertEquals("No USB camera connected",usb().getString("state"));
    }
    @Test public void expiredRecordingsAreDeletedAtStart() throws Exception {
        Store s=new Store(Host.app(),new Security(Host.app())); File old=new File(Host.app().getFilesDir(),"old.mp4"), fresh=new File(Host.app().getFilesDir(),"new.mp4"); Files.write(old.toPath(),new byte[5]); Files.write(fresh.toPath(),new byte[5]);
        long now=System.currentTimeMillis(); s.add("usb",Uri.fromFile(old),now-Retention.WINDOW-7200000,now-Retention.WINDOW-3600000); s.add("usb",Uri.fromFile(fresh),now-3600000,now); s.close();
        service=Host.start(); Host.signIn(); assertEquals(1,Host.get("/recordings").getJSONArray("recordings").length()); assertFalse(old.exists()); assertTrue(fresh.exists());
    }
}
