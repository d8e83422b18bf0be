// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.printer;

public class PrintItemObj {
    public enum ALIGN {
        LEFT,
        CENTER,
        RIGHT
    }

    public final String text;
    public final int fontSize;
    public final boolean isBold;
    public final ALIGN align;
    public final boolean isUnderline;
    public final boolean isWordWrap;
    public final int lineHeight;
    public final int letterSpacing;
    public final int marginLeft;

    public PrintItemObj(String text, int fontSize, boolean isBold, ALIGN align, boolean isUnderline,
                        boolean isWordWrap, int lineHeight, int letterSpacing, int marginLeft) {
        this.text = text;
        this.fontSize = fontSize;
        this.isBold = isBold;
        this.align = align;
        this.isUnderline = isUnderline;
        this.isWordWrap = isWordWrap;
        this.lineHeight = lineHeight;
        this.letterSpacing = letterSpacing;
        this.marginLeft = marginLeft;
    }
}
