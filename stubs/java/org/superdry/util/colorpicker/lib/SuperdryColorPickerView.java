// Stand-in for the colour picker library's view, which no registry serves: a hue and saturation
// wheel at full brightness. A touch picks the colour under the finger and reports it as r, g, b
// from 0 to 1 on down, move and up; setColor only moves the marker.
package org.superdry.util.colorpicker.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SuperdryColorPickerView extends View {
    private ColorPickHSVCallback callback;
    private int size = 100;
    private final float[] hsv = { 0, 0, 1 };
    private final Paint wheel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SuperdryColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(3);
        marker.setColor(Color.BLACK);
    }

    public void setColorCallback(ColorPickHSVCallback callback, int initialColour, int sizePx) {
        this.callback = callback;
        this.size = Math.max(sizePx, 1);
        float r = size / 2f;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] { (360 - i * 60) % 360, 1, 1 });
        }
        wheel.setShader(new ComposeShader(new SweepGradient(r, r, hues, null),
                new RadialGradient(r, r, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP), PorterDuff.Mode.SRC_OVER));
        setColor(initialColour);
        requestLayout();
    }

    public void setColor(int colour) {
        Color.colorToHSV(colour, hsv);
        hsv[2] = 1;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = size / 2f;
        canvas.drawCircle(r, r, r, wheel);
        double angle = Math.toRadians(-hsv[0]);
        canvas.drawCircle(r + (float) Math.cos(angle) * hsv[1] * r, r + (float) Math.sin(angle) * hsv[1] * r, 6, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = size / 2f;
        float dx = event.getX() - r, dy = event.getY() - r;
        hsv[0] = (float) ((Math.toDegrees(-Math.atan2(dy, dx)) + 360) % 360);
        hsv[1] = Math.min(1, (float) Math.hypot(dx, dy) / r);
        int c = Color.HSVToColor(hsv);
        float[] rgb = { Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f };
        invalidate();
        if (callback != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                callback.didStartChangingColor(rgb);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                callback.onChangeColor(rgb);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                callback.didFinishChangingColor(rgb);
            }
        }
        return true;
    }
}
