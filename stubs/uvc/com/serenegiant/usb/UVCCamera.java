// Stand-in for the UVC camera library (not served by any registry): the frame format constant.
package com.serenegiant.usb;

public class UVCCamera {
    public static final int PIXEL_FORMAT_NV21 = 5;
}
