/*
 * Draws one anti-aliased circle outline in a fixed colour, centred on the canvas clip bounds.
 */
package com.brimetia.sgtransport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class CircleView extends View {
    private int color;
    private float strokeWidth;
    private Paint paint = new Paint();
    private Rect clipBounds = new Rect();

    public CircleView(Context context, int color, float stroke_width) {
        super(context);
        this.color = color;
        this.strokeWidth = stroke_width;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(paint);

        //draw circle
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(color);
        // Stroke width and radius are both half of stroke_width: 8 gives a 4-pixel outline on a
        // circle of radius 4, so the ring spans 2 to 6 pixels from the centre.
        paint.setStrokeWidth(strokeWidth*0.5f);
        // The centre comes from the clip bounds rather than from the view's size.
        canvas.getClipBounds(clipBounds);
        canvas.drawCircle((clipBounds.left+clipBounds.right)/2f,
                (clipBounds.top+clipBounds.bottom)/2f,strokeWidth*0.5f,paint);
    }
}
