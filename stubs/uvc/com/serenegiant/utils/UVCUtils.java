// Stand-in for the UVC camera library (not served by any registry): keeps the context whose UsbManager lists the cameras.
package com.serenegiant.utils;

import android.content.Context;

public final class UVCUtils {
    static Context context;
    public static void init(Context c) {context=c.getApplicationContext();}
    public static Context getContext() {return context;}
}
