/*
 * Fills a rounded rectangle in a fixed colour, as tall as the canvas clip bounds and inset at the
 * sides.
 */
package com.brimetia.sgtransport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class RoundedRectView extends View {
    private int color;
    private float margin;
    private float cornerRadius;
    private Paint paint = new Paint();
    private Rect clipBounds = new Rect();
    private RectF rect=new RectF();
    private Path path=new Path();

    public RoundedRectView(Context context, int color, float cornerRadius, float margin) {
        super(context);
        this.color = color;
        this.cornerRadius = cornerRadius;
        this.margin = margin;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(paint);

        //draw rounded bg
        paint.setColor(color);
        canvas.getClipBounds(clipBounds);
        // The side inset is a quarter of cornerRadius, so 16 insets 4 pixels on each side; top and
        // bottom stay flush with the clip bounds.
        float margin = cornerRadius/4f;
        rect.top=clipBounds.top;
        rect.left=clipBounds.left+margin;
        rect.right=clipBounds.right-margin;
        rect.bottom=clipBounds.bottom;
        // The path holds only this draw's shape.
        path.reset();
        // Both corner radii equal cornerRadius, so each corner is a circular arc.
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.drawPath(path,paint);
    }
}
