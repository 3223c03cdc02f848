// Stand-in for the UVC camera library (not served by any registry): the camera helper's interface.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import java.util.List;

/**
 * Declares the camera helper calls the app compiles against: device selection, preview size, frame
 * callback, recording and device lifecycle callbacks.
 */
public interface ICameraHelper {
    interface StateCallback {
        void onAttach(UsbDevice device);
        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);
        void onCameraOpen(UsbDevice device);
        void onCameraClose(UsbDevice device);
        void onDeviceClose(UsbDevice device);
        void onDetach(UsbDevice device);
        void onCancel(UsbDevice device);
    }
    void setStateCallback(StateCallback callback);
    List<UsbDevice> getDeviceList();
    void selectDevice(UsbDevice device);
    List<Size> getSupportedSizeList();
    Size getPreviewSize();
    void setPreviewSize(Size size);
    void openCamera();
    void closeCamera();
    void startPreview();
    void setFrameCallback(IFrameCallback callback, int pixelFormat);
    void startRecording(VideoCapture.OutputFileOptions options, VideoCapture.OnVideoCaptureCallback callback);
    void stopRecording();
    boolean isRecording();
    void release();
}
