package ph.zennolix.calculatorvault.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children evenly around a circle, the first at the top and the rest clockwise. Each
 * child keeps its own measured size (from its layout_width/layout_height, or the params set in
 * code: any ViewGroup.LayoutParams type will do, RelativeLayout.LayoutParams included). The
 * circle is as large as fits in the view: the child centres lie on it so that the largest child
 * just touches the edge. Gone children take no place.
 */
public class CircularLayout extends ViewGroup {

    public CircularLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Nothing here scrolls, so a tapped child shows its pressed state at once.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // measureChild takes this view's padding off the given specs before applying the
            // child's own params.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The larger side of the largest child sets both the wanted size here and the radius
            // in onLayout.
            largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        // Without a size from the parent the circle is three children across.
        int wanted = largest * 3;
        // resolveSize keeps the wanted size within an AT_MOST bound and uses an EXACTLY size as
        // given. Three 48 px children with no padding ask for 144 px.
        setMeasuredDimension(resolveSize(wanted + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(wanted + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = 0;
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                count++;
                largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
            }
        }
        if (count == 0) {
            return;
        }
        int innerW = r - l - getPaddingLeft() - getPaddingRight();
        int innerH = b - t - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + innerW / 2f;
        float cy = getPaddingTop() + innerH / 2f;
        // Leaves half the largest child on each side: in a 300 px square with a 60 px child the
        // radius is 120, so a child at the top spans 0 to 60. The radius is never negative, even
        // when the child is wider than the space.
        float radius = Math.max(0, (Math.min(innerW, innerH) - largest) / 2f);
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Starts at -π/2, the top, since y grows downwards, and steps 2π/count clockwise. Four
            // children sit at top, right, bottom and left.
            double angle = -Math.PI / 2 + 2 * Math.PI * n / count;
            n++;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Each child is centred on its point of the circle, rounded to the nearest pixel.
            int left = Math.round(cx + (float) (radius * Math.cos(angle)) - w / 2f);
            int top = Math.round(cy + (float) (radius * Math.sin(angle)) - h / 2f);
            child.layout(left, top, left + w, top + h);
        }
    }
}
