// Host stand-in (Robolectric): Robolectric's YuvImage writes no JPEG bytes, so this shadow encodes NV21 with javax.imageio.
package com.evdanor.watch.host;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvJpeg {
    @RealObject YuvImage real;
    @Implementation protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
        byte[] d=real.getYuvData(); int w=real.getWidth(), h=real.getHeight(); BufferedImage img=new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
        for (int y=r.top; y<r.bottom; y++) for (int x=r.left; x<r.right; x++) {
            int l=d[y*w+x]&255, c=w*h+(y/2)*w+(x&~1), v=(d[c]&255)-128, u=(d[c+1]&255)-128;
            img.setRGB(x-r.left, y-r.top, clamp(l+1.402*v)<<16|clamp(l-0.344*u-0.714*v)<<8|clamp(l+1.772*u));
        }
        try {return ImageIO.write(img, "jpg", out);} catch (IOException e) {return false;}
    }
    static int clamp(double v) {return (int)Math.max(0, Math.min(255, v));}
}
