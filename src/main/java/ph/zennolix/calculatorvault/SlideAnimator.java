/*
 * Loads a slide animation from an anim resource and starts it on a view. It then sets the view
 * GONE or VISIBLE at once, without waiting for the animation to end.
 */
package ph.zennolix.calculatorvault;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class SlideAnimator {
	public static void hideSlidingDown(View v, Context c) {
		// Slide down!
		Animation slideDown = AnimationUtils.loadAnimation(c, R.anim.slid_down);
		v.startAnimation(slideDown);
		v.setVisibility(View.GONE);
	}

	public static void showSlidingUp(View v, Context c) {
		// Show sliding up view
		Animation slideUp = AnimationUtils
				.loadAnimation(c, R.anim.slid_up);
		v.startAnimation(slideUp);
		v.setVisibility(View.VISIBLE);
	}

}
