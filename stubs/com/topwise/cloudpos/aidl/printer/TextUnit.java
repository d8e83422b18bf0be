// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.printer;

public class TextUnit {
    final String text;

    public TextUnit(String text) {
        this.text = text;
    }
}
