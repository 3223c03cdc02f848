// Stand-in for the UVC camera library and a USB camera (a device; no registry serves the library).
// Cameras are the devices of the UsbManager of the context given to UVCUtils.init. An opened camera
// sends NV21 frames of a moving test pattern at the chosen size from its own thread, about 10 a second;
// a recording writes one small record per frame (time, size, and a sample of the luma row) to its output.
// Callbacks arrive on the calling thread.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.utils.UVCUtils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraHelper implements ICameraHelper {
    StateCallback callback; UsbDevice device; volatile Size size=new Size(640, 480); volatile IFrameCallback frames;
    volatile Thread preview; DataOutputStream recording; VideoCapture.OnVideoCaptureCallback recorded;
    public void setStateCallback(StateCallback c) {callback=c;}
    public List<UsbDevice> getDeviceList() {UsbManager m=UVCUtils.getContext().getSystemService(UsbManager.class); return new ArrayList<>(m.getDeviceList().values());}
    public void selectDevice(UsbDevice d) {device=d; if (callback!=null) callback.onDeviceOpen(d, true);}
    public List<Size> getSupportedSizeList() {return Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080));}
    public Size getPreviewSize() {return size;}
    public void setPreviewSize(Size s) {size=new Size(s.width, s.height);}
    public void openCamera() {if (device!=null && callback!=null) callback.onCameraOpen(device);}
    public void closeCamera() {stopRecording(); Thread t=preview; preview=null; if (t!=null) try {t.join(2000);} catch (InterruptedException ignored) {} if (device!=null && callback!=null) {callback.onCameraClose(device); callback.onDeviceClose(device);}}
    public void startPreview() {if (preview!=null) return; preview=new Thread(this::stream, "uvc-preview"); preview.setDaemon(true); preview.start();}
    public void setFrameCallback(IFrameCallback c, int pixelFormat) {frames=c;}
    void stream() {
        for (int n=0; preview==Thread.currentThread(); n++) {
            Size s=size; int w=s.width, h=s.height; byte[] f=new byte[w*h*3/2];
            for (int y=0; y<h; y++) for (int x=0; x<w; x++) f[y*w+x]=(byte)(((x+n*8)/32%2==0)^((y+n*4)/32%2==0)?220:40);
            for (int i=w*h; i<f.length; i+=2) {f[i]=(byte)(128+n%64); f[i+1]=(byte)(128-n%64);}
            IFrameCallback c=frames; if (c!=null) c.onFrame(ByteBuffer.wrap(f));
            synchronized (this) {if (recording!=null) try {recording.writeLong(System.currentTimeMillis()); recording.writeInt(w); recording.writeInt(h); recording.write(f, 0, Math.min(64, w));} catch (IOException e) {fail(e);}}
            try {Thread.sleep(100);} catch (InterruptedException e) {return;}
        }
    }
    public synchronized void startRecording(VideoCapture.OutputFileOptions o, VideoCapture.OnVideoCaptureCallback c) {
        try {recording=new DataOutputStream(o.file!=null?new FileOutputStream(o.file):new FileOutputStream(o.fd)); recorded=c; c.onStart();} catch (IOException e) {c.onError(1, e.getMessage(), e);}
    }
    void fail(IOException e) {VideoCapture.OnVideoCaptureCallback c=recorded; try {recording.close();} catch (IOException ignored) {} recording=null; recorded=null; c.onError(2, e.getMessage(), e);}
    public synchronized void stopRecording() {
        if (recording==null) return; VideoCapture.OnVideoCaptureCallback c=recorded; recorded=null;
        try {recording.close(); recording=null; c.onVideoSaved(new VideoCapture.OutputFileResults());} catch (IOException e) {recording=null; c.onError(3, e.getMessage(), e);}
    }
    public synchronized boolean isRecording() {return recording!=null;}
    public void release() {closeCamera(); callback=null; device=null;}
}
