package ph.zennolix.calculatorvault.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image page that can be pinched to zoom (from fitted up to 4x) and dragged while zoomed. The
 * image is fitted and centred whenever it or the view size changes. While the zoomed image can
 * still move sideways it reports that it can scroll horizontally, so an enclosing ViewPager leaves
 * the drag to it and only turns the page once the image edge is reached.
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    private int activePointerId = -1;
    private final RectF rect = new RectF();

    public ZoomImageView(Context context) {
        super(context);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays between 1 and 4. factor is relative to the current zoom, e.g. zoom
                // 3.5 and gesture 1.5 give newZoom 4 and factor about 1.14.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit the view, centred, and resets the zoom. */
    private void fitImage() {
        // matrix is assigned only after the superclass constructor returns, so a call made during
        // it finds null.
        if (matrix == null) {
            return;
        }
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // E.g. a 1000x500 view and a 2000x2000 image give scale 0.25, a 500x500 image and a shift
        // of (250, 0).
        float scale = Math.min(vw / dw, vh / dh);
        matrix.setScale(scale, scale);
        matrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        // The matrix is back at the fitted scale, so zoom must read 1 again.
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /** Where the image currently is on screen (view content coordinates), or false if unknown. */
    private boolean displayRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return false;
        }
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // rect becomes the drawable's bounds mapped through matrix, i.e. where it lies in the
        // content area.
        matrix.mapRect(rect);
        return true;
    }

    /** Keeps the image covering the view where it is larger than it, centred where it is smaller. */
    private void applyMatrix() {
        if (displayRect()) {
            int vw = getWidth() - getPaddingLeft() - getPaddingRight();
            int vh = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0;
            float dy = 0;
            // On each axis, an image smaller than the view is centred and a larger one is pulled
            // back so no gap shows at an edge. E.g. 1200 wide in a 1000 view with left 50 gives dx
            // = -50.
            if (rect.width() <= vw) {
                dx = (vw - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < vw) {
                dx = vw - rect.right;
            }
            if (rect.height() <= vh) {
                dy = (vh - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < vh) {
                dy = vh - rect.bottom;
            }
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (zoom <= 1f || !displayRect()) {
            return false;
        }
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        // The 1px slack ignores rounding. A positive direction asks about content further to the
        // right.
        return direction > 0 ? rect.right > vw + 1 : rect.left < -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector is fed every event, including those handled below.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger means a pinch: keep the pager from taking the gesture.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                // No drag during a pinch, or at fitted zoom, where canScrollHorizontally is false
                // and the pager takes swipes.
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    applyMatrix();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = ev.getActionIndex();
                if (ev.getPointerId(index) == activePointerId) {
                    // The dragging finger lifted: carry on with another one.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newIndex);
                    lastX = ev.getX(newIndex);
                    lastY = ev.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
        }
        // Always consumed, so the view keeps getting moves after the down.
        return true;
    }
}
