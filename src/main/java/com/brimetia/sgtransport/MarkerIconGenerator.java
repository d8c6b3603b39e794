/*
 * Renders a label into a bitmap sized to fit it, with white text set inside a padding on a dark
 * grey rounded box. init must run before makeIcon, because it sets the padding, text size and
 * colours from the screen density.
 */
package com.brimetia.sgtransport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws a text on a filled rounded rectangle, as the icon of a map marker.
 */
class MarkerIconGenerator {
    private Context context;
    private float padding;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MarkerIconGenerator(Context context) {
        this.context = context;
    }

    void init() {
        float density = context.getResources().getDisplayMetrics().density;
        padding = 4 * density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        boxPaint.setColor(Color.DKGRAY);
    }

    Bitmap makeIcon(String text) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int width = (int) Math.ceil(textPaint.measureText(text) + 2 * padding);
        // The height spans the font's ascent to descent plus padding above and below. At density 2
        // the padding is 8 px, and drawing the baseline at padding minus the negative ascent puts
        // the text top just inside the top padding.
        int height = (int) Math.ceil(metrics.descent - metrics.ascent + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRoundRect(new RectF(0, 0, width, height), padding, padding, boxPaint);
        canvas.drawText(text, padding, padding - metrics.ascent, textPaint);
        return bitmap;
    }
}
