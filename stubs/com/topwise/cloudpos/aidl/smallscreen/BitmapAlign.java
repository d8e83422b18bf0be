// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.smallscreen;

public enum BitmapAlign {
    BITMAP_ALIGN_LEFT,
    BITMAP_ALIGN_CENTER,
    BITMAP_ALIGN_RIGHT
}
