/*
 * Bottom bar with a caption and one action button. It starts pushed down by the snackbar height
 * and fully transparent. show sets the caption and the default action, then slides the bar up into
 * place and fades it in. Pressing the action slides the bar back down to half opacity and only
 * then runs the listener.
 */
package ph.zennolix.calculatorvault.img_selector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import ph.zennolix.calculatorvault.R;

public class SnackBarView extends RelativeLayout {

    private static final Interpolator INTERPOLATOR = new FastOutLinearInInterpolator();
    private TextView captionView;
    private Button actionButton;

    public SnackBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnackBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Moves the bar down by its own height over 200 ms while fading it to half opacity; the
     * callback runs when the animation ends.
     */
    private void animateOut(final Runnable callback) {
        ViewCompat.animate(this).translationY(getHeight()).setDuration(200L).alpha(0.5f)
                .withEndAction(callback);
    }

    private void initView() {
        inflate(getContext(), R.layout.ef_imagepikcer_snackbar, this);
        int spacing = getContext().getResources().getDimensionPixelSize(R.dimen.ef_spacing_double);
        setPadding(spacing, 0, spacing, 0);
        // In the layout editor the view stays visible at its resting position, and the caption and
        // button fields are not looked up.
        if (isInEditMode()) {
            return;
        }
        // Starts hidden: offset by the snackbar height and fully transparent until show animates
        // it in.
        setTranslationY(getContext().getResources().getDimensionPixelSize(R.dimen.ef_height_snackbar));
        setAlpha(0);
        captionView = (TextView) findViewById(R.id.ef_snackbar_txt_bottom_caption);
        actionButton = (Button) findViewById(R.id.ef_snackbar_btn_action);
    }

    /**
     * The listener runs only after the slide-out finishes, so the bar has moved away before the
     * action begins.
     */
    private void dispatchAction(final OnClickListener listener, final View v) {
        animateOut(new Runnable() {
            @Override
            public void run() {
                listener.onClick(v);
            }
        });
    }

    public void setAction(int text, final OnClickListener listener) {
        // 0 means no label was given, so the button falls back to the ef_ok string.
        if (text == 0) {
            text = R.string.ef_ok;
        }
        actionButton.setText(text);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAction(listener, v);
            }
        });
    }

    /**
     * show snackbar
     */
    public void show(int text, OnClickListener defaultListener) {
        setText(text);
        // Passes 0, so a bar shown through this method always has the default ok label on its
        // button.
        setAction(0, defaultListener);
        // Reverses the hidden state set in initView: the bar slides up to offset 0 over 200 ms and
        // fades to full opacity.
        ViewCompat.animate(this).translationY(0).setDuration(200).setInterpolator(INTERPOLATOR).alpha(1);
    }

    public void setText(int text) {
        captionView.setText(text);
    }
}
