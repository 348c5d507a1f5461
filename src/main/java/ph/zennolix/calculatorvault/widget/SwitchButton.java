package ph.zennolix.calculatorvault.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch drawn in code: a rounded track with a round thumb that sits on the right and
 * takes the accent colour when checked, and sits on the left in grey when not. A click toggles it
 * (CompoundButton), and the checked-change listener fires only when the state really changes.
 * Disabled switches are drawn faded.
 */
public class SwitchButton extends CompoundButton {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int TRACK_ON = 0xFF4CAF50;
    private static final int TRACK_OFF = 0xFFBDBDBD;
    private static final int THUMB_ON = 0xFFFFFFFF;
    private static final int THUMB_OFF = 0xFFFAFAFA;
    private static final int THUMB_BORDER = 0x33000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final float density;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // Without a button style a CompoundButton is not clickable; a switch must be, unless the
        // layout says otherwise.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "clickable") == null) {
            setClickable(true);
        }
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "focusable") == null) {
            setFocusable(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 48x28dp plus padding.
        int w = (int) (48 * density + 0.5f) + getPaddingLeft() + getPaddingRight();
        int h = (int) (28 * density + 0.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // h is the thumb's diameter, capped so a track 1.5h long fits the width. E.g. 48x28
        // content gives h = min(28, 32) = 28.
        float h = Math.min(bottom - top, (right - left) / 1.5f);
        if (h <= 0) {
            return;
        }
        float cy = (top + bottom) / 2f;
        // The track is at most twice as long as it is tall; wider content leaves it centred.
        float w = Math.min(right - left, h * 2f);
        float cx = (left + right) / 2f;
        boolean on = isChecked();

        int alpha = isEnabled() ? 255 : 100;

        // Track: slightly thinner than the thumb.
        float trackH = h * 0.7f;
        track.set(cx - w / 2f, cy - trackH / 2f, cx + w / 2f, cy + trackH / 2f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(on ? TRACK_ON : TRACK_OFF);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(track, trackH / 2f, trackH / 2f, paint);

        // Thumb: a circle at the right end when on, at the left end when off.
        float r = h / 2f - density;
        // The thumb's centre sits h / 2 in from the track end, so the thumb, taller than the 0.7h
        // track, overhangs it evenly.
        float thumbX = on ? track.right - h / 2f : track.left + h / 2f;
        paint.setColor(on ? THUMB_ON : THUMB_OFF);
        // The alpha is set again because setColor replaced it.
        paint.setAlpha(alpha);
        canvas.drawCircle(thumbX, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(THUMB_BORDER);
        canvas.drawCircle(thumbX, cy, r, paint);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // onDraw reads isChecked, so a state change needs a redraw.
        invalidate();
    }
}
