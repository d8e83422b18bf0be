// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its units out top to bottom on the paper's width: images as they are, text a line per
 * newline.
 */
public class PrintTemplate {
    private static final PrintTemplate INSTANCE = new PrintTemplate();
    private static final int PAPER_WIDTH = 384;
    private static final int LINE_HEIGHT = 30;

    private final List<Object> units = new ArrayList<>();

    public static PrintTemplate getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void clear() {
        units.clear();
    }

    public void add(ImageUnit unit) {
        units.add(unit);
    }

    public void add(TextUnit unit) {
        units.add(unit);
    }

    public Bitmap getPrintBitmap() {
        int width = PAPER_WIDTH;
        int height = 0;
        for (Object unit : units) {
            if (unit instanceof ImageUnit) {
                width = Math.max(width, ((ImageUnit) unit).width);
                height += ((ImageUnit) unit).height;
            } else {
                height += LINE_HEIGHT * ((TextUnit) unit).text.split("\n", -1).length;
            }
        }
        Bitmap out = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24);
        int y = 0;
        for (Object unit : units) {
            if (unit instanceof ImageUnit) {
                canvas.drawBitmap(((ImageUnit) unit).bitmap, 0, y, null);
                y += ((ImageUnit) unit).height;
            } else {
                for (String line : ((TextUnit) unit).text.split("\n", -1)) {
                    y += LINE_HEIGHT;
                    canvas.drawText(line, 0, y - 6, paint);
                }
            }
        }
        return out;
    }
}
