/* Replacement of the CircleProgress view (not served): a circle filled to its progress, 0 to 100. */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    /**
     * Colours are fixed and no text is drawn here; the library's CircleProgress reads its colours
     * and text from XML attributes.
     */
    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        paint.setColor(0xFFDDDDDD);
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        paint.setColor(0xFF0855BB);
        canvas.drawArc(0, 0, size, size, -90, 360 * progress / 100f, true, paint);
    }
}
