// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.printer;

import android.graphics.Bitmap;

public class ImageUnit {
    final Bitmap bitmap;
    final int width;
    final int height;

    public ImageUnit(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
}
