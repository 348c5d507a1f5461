package ph.zennolix.calculatorvault.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout button: a tap spreads a fading circle from the touch point over the layout and
 * its children, and when that ripple has finished the listener is told, so the action follows the
 * feedback. The layout takes every touch itself (its children are only its picture). A tap while a
 * ripple is still playing is ignored.
 */
public class RippleView extends RelativeLayout {
    private static final long DURATION = 300;
    private static final int RIPPLE_COLOR = 0xFFFFFFFF;
    private static final int RIPPLE_ALPHA = 90;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RippleCompleteListener rippleCompleteListener;
    private ValueAnimator animator;
    private float progress;
    /**
     * -1 means no touch position is held; a click from code or accessibility then ripples from the
     * centre.
     */
    private float touchX = -1;
    private float touchY = -1;
    private float rippleX;
    private float rippleY;

    public interface RippleCompleteListener {
        void onRippleComplete(RippleView v);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RIPPLE_COLOR);
        setClickable(true);
    }

    public void setOnRippleCompleteListener(RippleCompleteListener listener) {
        this.rippleCompleteListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every gesture is taken from the children, so this layout's own click handling sees all
        // of it.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The up position is stored as well because performClick follows the up, so the ripple
        // starts where the finger lifted.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** A click (a tap, or a click from code or accessibility) plays the ripple. */
    @Override
    public boolean performClick() {
        // Any ordinary OnClickListener runs at once. The ripple listener is told only when the
        // animation ends.
        boolean handled = super.performClick();
        startRipple();
        return handled;
    }

    private void startRipple() {
        // A disabled view, or a click during a running ripple, gets no ripple and no second
        // completion call.
        if (!isEnabled() || (animator != null && animator.isRunning())) {
            return;
        }
        // A click that came without a touch ripples from the centre.
        rippleX = touchX >= 0 ? touchX : getWidth() / 2f;
        rippleY = touchY >= 0 ? touchY : getHeight() / 2f;
        // Cleared so a later click from code does not reuse an old touch position.
        touchX = -1;
        touchY = -1;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With progress back to 0, dispatchDraw draws nothing more.
                progress = 0f;
                invalidate();
                if (rippleCompleteListener != null) {
                    rippleCompleteListener.onRippleComplete(RippleView.this);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The ripple is drawn after the children, so it lies over them.
        super.dispatchDraw(canvas);
        if (animator == null || !animator.isRunning() || progress <= 0f) {
            return;
        }
        // The circle grows until it covers the farthest corner, fading as it goes.
        float dx = Math.max(rippleX, getWidth() - rippleX);
        float dy = Math.max(rippleY, getHeight() - rippleY);
        // E.g. a 100x60 view touched at (20, 10) gives dx 80, dy 50 and a radius of about 94.3.
        float maxRadius = (float) Math.sqrt(dx * dx + dy * dy);
        // Alpha falls from 90 to 0 as progress goes from 0 to 1.
        paint.setAlpha((int) (RIPPLE_ALPHA * (1f - progress)));
        canvas.drawCircle(rippleX, rippleY, maxRadius * progress, paint);
    }
}
