// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer: a queue of text and images, and what was printed, in order. Its states are set
 * by a test's own call.
 */
public class AidlPrinter {
    private int printerState;
    private int paperState;
    private int gray;
    private final List<Object> queue = new ArrayList<>();
    private final List<Object> printed = new ArrayList<>();

    public int getPrinterState() {
        return printerState;
    }

    public void setPrinterState(int printerState) {
        this.printerState = printerState;
    }

    public int getPosPrintPaperState() {
        return paperState;
    }

    public void setPosPrintPaperState(int paperState) {
        this.paperState = paperState;
    }

    public void setPrinterGray(int gray) {
        this.gray = gray;
    }

    public int getPrinterGray() {
        return gray;
    }

    public synchronized void addText(int offset, int fontType, int fontScale, String content) {
        queue.add(content);
    }

    public synchronized boolean addRuiText(List<PrintItemObj> items) {
        return queue.addAll(items);
    }

    public synchronized void addRuiImage(Bitmap bitmap, int offset) {
        queue.add(bitmap);
    }

    public synchronized void resetQueue() {
        queue.clear();
    }

    public synchronized void printRuiQueue(AidlPrinterListener listener) {
        printed.addAll(queue);
        queue.clear();
        listener.onPrintFinish();
    }

    public synchronized void printEnhancedText(List<PrintItemEnhancedObj> items, AidlPrinterListener listener) {
        printed.addAll(items);
        listener.onPrintFinish();
    }

    public synchronized List<Object> getQueue() {
        return new ArrayList<>(queue);
    }

    public synchronized List<Object> getPrinted() {
        return new ArrayList<>(printed);
    }
}
