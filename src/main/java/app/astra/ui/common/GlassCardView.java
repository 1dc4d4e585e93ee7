/*
 * Paints a frosted-glass card: a FrameLayout that draws a translucent rounded rectangle with a
 * lighter outline behind its children. setGlassColor can replace both colours.
 */
package app.astra.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GlassCardView extends FrameLayout {

    private Paint bgPaint, borderPaint;
    private float cornerRadius = 36f;

    public GlassCardView(Context context) {
        super(context);
        init();
    }

    public GlassCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // FrameLayout skips onDraw by default; clearing this flag lets the card paint its
        // background.
        setWillNotDraw(false);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.argb(90, 255, 255, 255)); // Soft translucent white

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(120, 255, 255, 255)); // Glowing bright white border
        borderPaint.setStrokeWidth(2f);
    }

    /**
     * Takes ARGB colour ints; invalidate repaints the card with them.
     */
    public void setGlassColor(int backgroundColor, int borderColor) {
        bgPaint.setColor(backgroundColor);
        borderPaint.setColor(borderColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by 2 px, the stroke width, so the centred border stroke stays inside the view
        // bounds and isn't clipped. Children draw after onDraw, so they appear over the card.
        RectF rect = new RectF(2f, 2f, getWidth() - 2f, getHeight() - 2f);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
    }
}
