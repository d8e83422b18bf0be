// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.printer;

public class PrintItemEnhancedObj extends PrintItemObj {
    public final float scaleX;
    public final float scaleY;

    public PrintItemEnhancedObj(String text, int fontSize, boolean isBold, ALIGN align, boolean isUnderline,
                                boolean isWordWrap, int lineHeight, int letterSpacing, int marginLeft,
                                float scaleX, float scaleY) {
        super(text, fontSize, isBold, align, isUnderline, isWordWrap, lineHeight, letterSpacing, marginLeft);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
