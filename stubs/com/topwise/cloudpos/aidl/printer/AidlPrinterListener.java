// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.printer;

public interface AidlPrinterListener {
    void onPrintFinish();

    void onError(int error);

    abstract class Stub implements AidlPrinterListener {
    }
}
