/*
 * An Android service that owns the shared Security and Store, starts the web server on its own
 * thread, and runs the USB and RTSP cameras according to their enabled flags. Camera threads and
 * callbacks report into concurrent maps for states, statuses and frames, and state() turns these
 * into one JSON snapshot. Each camera writes Segments obtained from segment(), and finish closes
 * each one, stores it and requests an upload. USB work and the hourly sweep run on the main
 * handler, and CloudBackup runs on a single background thread.
 */
package com.evdanor.watch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.herohan.uvcapp.VideoCapture;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

//Foreground service that runs the server, the cameras, retention and uploads.
public class WatchService extends Service {
    /**
     * SEGMENT is 10 minutes and SWEEP is one hour. BITRATE feeds the storage estimate in state().
     */
    static final long SEGMENT=10*60_000L, SWEEP=60*60_000L, BITRATE=2_000_000L;
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    static volatile WatchService instance;
    volatile WatchServer server; Security security; Store store; BatteryMonitor battery; Thread starting;
    /**
     * enabled holds each camera id's on/off choice, and ids never toggled count as off. states
     * holds the text each camera shows, and statuses holds messages such as server, cloud,
     * cloudLive and battery.
     */
    final Map<String,Boolean> enabled=new ConcurrentHashMap<>(); final Map<String,String> states=new ConcurrentHashMap<>(), statuses=new ConcurrentHashMap<>();
    /**
     * Holds the latest JPEG and its time for each camera, and the running RTSP cameras by id.
     */
    final Map<String,byte[]> frames=new ConcurrentHashMap<>(); final Map<String,Long> frameTimes=new ConcurrentHashMap<>(); final Map<String,RtspCamera> rtsp=new ConcurrentHashMap<>();
    /**
     * The single-thread executor runs the CloudBackup passes one after another.
     */
    final Handler main=new Handler(Looper.getMainLooper()); final ExecutorService background=Executors.newSingleThreadExecutor();
    volatile boolean usbOpen, shuttingDown; ICameraHelper usb; volatile List<Size> usbSizes=List.of();
    /**
     * Rotates a USB segment by stopping the current recording and starting the next.
     */
    final Runnable rotate=()->{stopUsbSegment(); startUsbSegment();};

    //A file being recorded: in the chosen document tree (fd) or the app's own folder (file).
    static final class Segment {final String camera; final Uri uri; final File file; final ParcelFileDescriptor fd; final long start=System.currentTimeMillis(); Segment(String c,Uri u,File f,ParcelFileDescriptor p) {camera=c; uri=u; file=f; fd=p;}}
    Segment segment(String camera) throws IOException {
        // The file name is the camera id, a dash, the time in milliseconds and ".mp4".
        String name=camera+"-"+System.currentTimeMillis()+".mp4", tree=store.prefs.getString("tree",null);
        // With a chosen tree, a new document is created there and opened read-write. The Segment
        // carries the descriptor, and finish closes it.
        if (tree!=null) {Uri t=Uri.parse(tree); Uri doc=DocumentsContract.createDocument(getContentResolver(),DocumentsContract.buildDocumentUriUsingTree(t,DocumentsContract.getTreeDocumentId(t)),"video/mp4",name); if (doc==null) throw new IOException("Cannot write to the chosen folder"); return new Segment(camera,doc,null,getContentResolver().openFileDescriptor(doc,"rw"));}
        // Without a tree, files go to "recordings" under the app's files directory.
        File dir=new File(getFilesDir(),"recordings"); dir.mkdirs(); File f=new File(dir,name); return new Segment(camera,Uri.fromFile(f),f,null);
    }
    //A finished segment goes into the Store and the upload queue; an empty one is dropped.
    void finish(Segment s) {try {if (s.fd!=null) s.fd.close();} catch (IOException ignored) {} if (store.add(s.camera,s.uri,s.start,System.currentTimeMillis())) requestUpload(); else store.delete(s.uri);}

    @Override public void onCreate() {
        // Security and Store are created before anything that uses them.
        super.onCreate(); instance=this; security=new Security(this); store=new Store(this,security); states.put("usb","Off");
        // The server starts on its own thread. server is set only after start succeeds, and a
        // failure is shown as the server status.
        starting=new Thread(()->{try {WatchServer s=new WatchServer(this); s.start(NanoHTTPD.SOCKET_READ_TIMEOUT,true); server=s;} catch (Exception e) {status("server","Server failed: "+e.getMessage());}},"watch-server"); starting.start();
        battery=new BatteryMonitor(this); registerReceiver(battery,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The sweep and USB opening are posted to the main looper, and an upload pass starts for
        // anything already waiting.
        main.post(this::sweep); main.post(this::openUsb); requestUpload();
    }
    @Override public int onStartCommand(Intent intent,int flags,int id) {
        // The channel has to exist before the notification that uses it, and creating it again
        // changes nothing.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("watch","Recording",NotificationManager.IMPORTANCE_LOW));
        startForeground(1,new Notification.Builder(this,"watch").setSmallIcon(R.drawable.ic_watch).setContentTitle("evdaNor Watch").setContentText("Watching cameras").setOngoing(true).build());
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent intent) {return null;}
    @Override public void onDestroy() {
        // shuttingDown stops openUsb from running, and clearing the main callbacks cancels the
        // sweep and the USB rotation.
        shuttingDown=true; main.removeCallbacksAndMessages(null);
        // Each stop finishes that camera's open segment.
        for (RtspCamera c:rtsp.values()) c.stop(); rtsp.clear();
        if (usb!=null) {usb.release(); usb=null;} usbOpen=false;
        // Waits for the server thread so that a server that started late is stopped too.
        try {starting.join(10000);} catch (InterruptedException ignored) {} if (server!=null) server.stop();
        unregisterReceiver(battery); battery.close(); background.shutdown(); store.close(); instance=null; super.onDestroy();
    }

    //Recordings past the retention window go, file and row, at start and every hour.
    void sweep() {store.removeExpired(System.currentTimeMillis()); main.postDelayed(this::sweep,SWEEP);}
    boolean isEnabled(String id) {return enabled.getOrDefault(id,false);}
    void status(String key,String msg) {statuses.put(key,msg);}
    /**
     * Enqueues UploadWorker and also runs CloudBackup on the background thread.
     */
    void requestUpload() {UploadWorker.enqueue(this); background.execute(()->CloudBackup.run(this));}
    /**
     * The stored time drives usbFrame's once-a-second throttle, and the frame is also passed to
     * CloudLive.
     */
    void frame(String id,byte[] jpeg) {frames.put(id,jpeg); frameTimes.put(id,System.currentTimeMillis()); CloudLive.offer(this,id,jpeg);}
    //"usb" is the USB camera; any other id is a stored RTSP camera.
    void toggle(String id,boolean on) throws IOException {
        // USB work goes to the main thread. Turning it off only stops the segment, and the camera
        // stays open.
        if (id.equals("usb")) {enabled.put(id,on); main.post(on?this::openUsb:this::stopUsbSegment); return;}
        // source throws for an unknown id before anything changes. A running camera for the id is
        // stopped first, so turning it on again starts a fresh one.
        String source=store.source(id); RtspCamera old=rtsp.remove(id); if (old!=null) old.stop();
        enabled.put(id,on); if (on) {RtspCamera c=new RtspCamera(id,source,this); rtsp.put(id,c); c.start();} else states.put(id,"Off");
    }

    //The USB camera stays open while attached, for its sizes; recording runs while it is enabled.
    void openUsb() {
        // When the camera is already open, only recording needs to start.
        if (shuttingDown) return; if (usbOpen) {startUsbSegment(); return;}
        // The helper and its callback are created once.
        if (usb==null) {usb=new CameraHelper(); usb.setStateCallback(usbState);}
        List<UsbDevice> devices=usb.getDeviceList(); if (devices.isEmpty()) {states.put("usb","No USB camera connected"); return;}
        // The first device in the list is used, and opening continues in the usbState callbacks.
        states.put("usb","Connecting"); usb.selectDevice(devices.get(0));
    }
    final ICameraHelper.StateCallback usbState=new ICameraHelper.StateCallback() {
        // An attach while closed tries opening again on the main thread.
        public void onAttach(UsbDevice d) {if (!usbOpen) main.post(WatchService.this::openUsb);}
        public void onDeviceOpen(UsbDevice d,boolean first) {usb.openCamera();}
        // Sizes are read before the preferred size is applied. Then preview and NV21 frames start,
        // and recording starts if the camera is enabled.
        public void onCameraOpen(UsbDevice d) {usbOpen=true; usbSizes=usb.getSupportedSizeList(); applyUsbSize(); usb.startPreview(); usb.setFrameCallback(WatchService.this::usbFrame,UVCCamera.PIXEL_FORMAT_NV21); states.put("usb","Ready"); startUsbSegment();}
        public void onCameraClose(UsbDevice d) {usbOpen=false; states.put("usb","Off");}
        public void onDeviceClose(UsbDevice d) {}
        // The segment stop is posted to the main thread, where rotate also runs.
        public void onDetach(UsbDevice d) {usbOpen=false; main.post(WatchService.this::stopUsbSegment); states.put("usb","No USB camera connected");}
        public void onCancel(UsbDevice d) {states.put("usb","USB camera permission denied");}
    };
    //"auto" takes the largest size up to 1920x1080; "WxH" takes that size when the camera has it.
    void applyUsbSize() {
        if (usb==null||!usbOpen) return; String q=store.prefs.getString("usbQuality","auto"); Size pick=null;
        // "auto" keeps the largest area within 1920x1080, so from 640x480, 1280x720 and 2560x1440
        // it picks 1280x720. A "WxH" value picks the size that matches it exactly.
        for (Size s:usbSizes) if (q.equals("auto")?s.width<=1920&&s.height<=1080&&(pick==null||s.width*s.height>pick.width*pick.height):q.equals(s.width+"x"+s.height)) pick=s;
        // When nothing matches, the camera keeps its current size.
        if (pick!=null) usb.setPreviewSize(pick);
    }
    void usbFrame(ByteBuffer f) {
        // Frames are used only while the camera is enabled, and at most once per second.
        if (!isEnabled("usb")||System.currentTimeMillis()-frameTimes.getOrDefault("usb",0L)<1000) return;
        // The frame is copied out and skipped if it is shorter than one NV21 image of w*h*3/2
        // bytes, for example 1,382,400 for 1280x720.
        Size s=usb.getPreviewSize(); byte[] nv21=new byte[f.remaining()]; f.get(nv21); if (nv21.length<s.width*s.height*3/2) return;
        try {frame("usb",Preview.jpeg(nv21,s.width,s.height));} catch (IOException ignored) {}
    }
    void startUsbSegment() {
        // Returns when the camera is closed, disabled or already recording, so repeated calls do
        // not start a second recording.
        if (!usbOpen||!isEnabled("usb")||usb.isRecording()) return;
        // Records to the segment's file or to its document descriptor.
        try {Segment s=segment("usb"); VideoCapture.OutputFileOptions o=(s.file!=null?new VideoCapture.OutputFileOptions.Builder(s.file):new VideoCapture.OutputFileOptions.Builder(s.fd.getFileDescriptor())).build();
            usb.startRecording(o,new VideoCapture.OnVideoCaptureCallback() {
                public void onStart() {states.put("usb","Recording");}
                // finish runs both on save and on error, so a failed segment is still closed and
                // stored if it is non-empty.
                public void onVideoSaved(VideoCapture.OutputFileResults r) {finish(s);}
                public void onError(int code,String message,Throwable cause) {states.put("usb","Recording failed: "+message); finish(s);}
            });
            // rotate runs after SEGMENT to stop this recording and start the next one.
            main.postDelayed(rotate,SEGMENT);
        } catch (Exception e) {states.put("usb","Storage unavailable: "+e.getMessage());}
    }
    /**
     * Pending rotation is cancelled before the recording stops. "Ready" is set only when the
     * camera is open but disabled.
     */
    void stopUsbSegment() {main.removeCallbacks(rotate); if (usb!=null&&usb.isRecording()) usb.stopRecording(); if (usbOpen&&!isEnabled("usb")) states.put("usb","Ready");}

    JSONObject state() throws Exception {
        // The USB camera is always listed first, followed by the stored cameras with their enabled
        // flag and state.
        JSONArray cameras=new JSONArray().put(new JSONObject().put("id","usb").put("name","USB camera").put("enabled",isEnabled("usb")).put("state",states.getOrDefault("usb","Off")));
        JSONArray stored=store.cameras(); for (int i=0;i<stored.length();i++) {JSONObject c=stored.getJSONObject(i); cameras.put(c.put("enabled",isEnabled(c.getString("id"))).put("state",states.getOrDefault(c.getString("id"),"Off")));}
        // Sizes are listed only while the USB camera is open.
        JSONArray sizes=new JSONArray(); if (usbOpen) for (Size s:usbSizes) sizes.put(s.width+"x"+s.height);
        // on counts the enabled cameras and is passed with BITRATE to Retention.estimatedBytes.
        int on=0; for (boolean b:enabled.values()) if (b) on++;
        // The cloud status prefers the current message and falls back to the last saved upload
        // status.
        return new JSONObject().put("cameras",cameras)
            .put("usb",new JSONObject().put("open",usbOpen).put("quality",store.prefs.getString("usbQuality","auto")).put("sizes",sizes))
            .put("status",new JSONObject().put("cloud",statuses.getOrDefault("cloud",store.prefs.getString("lastUploadStatus",""))).put("cloudLive",statuses.getOrDefault("cloudLive","")).put("battery",statuses.getOrDefault("battery","")))
            .put("storage",new JSONObject().put("folder",store.prefs.contains("tree")).put("free",getFilesDir().getUsableSpace()).put("needed",Retention.estimatedBytes(BITRATE,on,30)))
            .put("cloud",new JSONObject().put("enabled",store.prefs.getBoolean("cloudEnabled",false)).put("url",store.prefs.getString("cloudUrl","")).put("pending",store.queueStatus().getLong("pending")).put("lastUploadStatus",store.prefs.getString("lastUploadStatus","")))
            .put("battery",new JSONObject().put("level",battery.level).put("charging",battery.charging));
    }
}
