// Stand-in for SpeedView's gauge (the library is not served): keeps its settings and speed and
// draws a plain arc, filled to the speed in the colour of its band, with the value and unit.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpeedView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxSpeed = 100;
    private String unit = "";
    private int highSpeedColor = Color.GREEN, mediumSpeedColor = Color.YELLOW, lowSpeedColor = Color.RED;
    private int lowSpeedPercent = 60, mediumSpeedPercent = 87;
    private float speed;

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void setHighSpeedColor(int color) {
        this.highSpeedColor = color;
    }

    public void setMediumSpeedColor(int color) {
        this.mediumSpeedColor = color;
    }

    public void setLowSpeedColor(int color) {
        this.lowSpeedColor = color;
    }

    public void setLowSpeedPercent(int percent) {
        this.lowSpeedPercent = percent;
    }

    public void setMediumSpeedPercent(int percent) {
        this.mediumSpeedPercent = percent;
    }

    /**
     * This empty body means the needle never trembles here; in the SpeedView library, turning
     * tremble on makes the needle shake a little around the set speed.
     */
    public void setWithTremble(boolean withTremble) {
    }

    /** Moves the needle to the speed, kept between 0 and the maximum; the duration is not animated. */
    public void speedTo(float speed, long duration) {
        this.speed = Float.isNaN(speed) ? 0 : Math.max(0, Math.min(maxSpeed, speed));
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    public int getSpeedColor() {
        float percent = speed * 100f / maxSpeed;
        return percent < lowSpeedPercent ? lowSpeedColor : percent <= mediumSpeedPercent ? mediumSpeedColor : highSpeedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight() * 2f) - 20;
        RectF arc = new RectF((getWidth() - size) / 2, 10, (getWidth() + size) / 2, 10 + size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(16);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arc, 180, 180, false, paint);
        paint.setColor(getSpeedColor());
        canvas.drawArc(arc, 180, 180 * speed / maxSpeed, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(32);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format("%.0f %s", speed, unit), getWidth() / 2f, 10 + size / 2, paint);
    }
}
