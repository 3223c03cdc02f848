/*
 * Runs the RTSP camera path against an RtspCameraStandIn server with account admin/s3cret, using
 * the H.264 decoder that Host installs. The probe endpoint must report success only for a
 * reachable stream with correct credentials. A saved camera must record, publish live frames and
 * reconnect by itself after the stream drops. Camera state is read both from the service's map and
 * through GET /state.
 */
package com.evdanor.watch;

import static org.junit.Assert.*;

import com.evdanor.watch.host.RtspCameraStandIn;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RtspCameraTest {
    /**
     * Every kind of failure maps to this one message.
     */
    static final String FAILED="Camera connection failed. Check IP, local camera account, RTSP and H.264 mode.";
    ServiceController<WatchService> service; RtspCameraStandIn camera;
    @Before public void start() throws Exception {
        // The decoder is registered before the service starts, so the camera pipeline finds a
        // video/avc codec.
        Host.decoder();
        camera=new RtspCameraStandIn("admin","s3cret"); service=Host.start(); Host.signIn();
    }
    @After public void stop() throws Exception {service.destroy(); camera.close();}
    /**
     * Returns the state text of the camera with the given id from /state, or null when no camera
     * has that id.
     */
    String state(String id) throws Exception {JSONArray c=Host.get("/state").getJSONArray("cameras"); for (int i=0;i<c.length();i++) if (c.getJSONObject(i).getString("id").equals(id)) return c.getJSONObject(i).getString("state"); return null;}

    @Test public void addressTest() throws Exception {
        assertEquals("H.264 RTSP connection successful",Host.post("/camera/test",new JSONObject().put("source",camera.address())).getString("message"));
        // Wrong credentials, a closed port and a non-RTSP scheme all give the same message.
        assertEquals(FAILED,Host.post("/camera/test",new JSONObject().put("source",camera.address("admin","wrong"))).getString("error"));
        assertEquals(FAILED,Host.post("/camera/test",new JSONObject().put("source","rtsp://127.0.0.1:1/stream")).getString("error"));
        assertEquals(FAILED,Host.post("/camera/test",new JSONObject().put("source","http://127.0.0.1/")).getString("error"));
        // The test probe must not leave a "probe" entry in the service's camera states.
        assertFalse(service.get().states.containsKey("probe"));
    }
    @Test public void recordsWithLiveImageAndResumesAfterADrop() throws Exception {
        // An empty id asks the server to create a new camera and return its id.
        String id=Host.post("/camera",new JSONObject().put("id","").put("name","Gate").put("source",camera.address())).getString("id");
        // Both a live frame and the Recording state are awaited, since either can appear first.
        Host.post("/toggle",new JSONObject().put("id",id).put("enabled",true)); Host.until(()->service.get().frames.containsKey(id)&&"Recording".equals(service.get().states.get(id)));
        assertEquals("Recording",state(id)); Host.get("/frame?camera="+id); assertEquals(200,Host.code);
        // drop cuts the stream, and the camera must report its retrying state and then return to
        // Recording without user action.
        camera.drop(); Host.until(()->"Offline — retrying".equals(service.get().states.get(id)));
        // The half-second wait lets the resumed session write data before recording is switched
        // off.
        Host.until(()->"Recording".equals(service.get().states.get(id))); Thread.sleep(500);
        Host.post("/toggle",new JSONObject().put("id",id).put("enabled",false)); assertEquals("Off",state(id));
        // One recording before the drop and one after makes two, and each must hold data.
        JSONArray r=Host.get("/recordings?camera="+id).getJSONArray("recordings"); assertEquals(2,r.length());
        for (int i=0;i<2;i++) assertTrue(r.getJSONObject(i).getLong("size")>0);
    }
}
