/*
 * Contract for the receipt printer: addText and addRuiText queue lines, the print calls put out
 * bitmaps or styled lines, and getState folds the printer and paper conditions into one number.
 */
package com.zendania.poscontractor.sdkbinding.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

import com.zendania.poscontractor.sdkbinding.models.PrinterEnhancedTextItem;
import com.zendania.poscontractor.sdkbinding.models.PrinterPrintItemObjItem;

import java.util.List;

public interface IPrinterManager {
    void addText(int offset, int fontType, int fontScale, String content);

    void addRuiText(List<PrinterPrintItemObjItem> items);

    int getState();

    void printBitmap(Context context, Bitmap bitmap);

    void printBitmaps(Context context, List<Bitmap> bitmaps);

    void setGrayLevel(int gray);

    void printEnhancedText(List<PrinterEnhancedTextItem> enhancedItems);
}
