// Stand-in for the UVC camera library (not served by any registry): a frame size.
package com.serenegiant.usb;

public class Size {
    public int width, height;
    public Size(int width, int height) {this.width=width; this.height=height;}
}
