/*
 * Plays the scale_btn animation on the touched view for every touch event and returns false, so
 * the view still handles the touch itself, such as a click.
 */
package ph.zennolix.calculatorvault.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import ph.zennolix.calculatorvault.R;

public class ScaleTouchListener implements View.OnTouchListener {

    Context context;

    public ScaleTouchListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_btn));
        return false;
    }
}
