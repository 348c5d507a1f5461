package ph.zennolix.calculatorvault.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text field, used for the browser's address bar and for folder names; it is only ever
 * inflated from layouts.
 */
public class MobEditView extends AppCompatEditText {

    /**
     * This is the only constructor, the one layout inflation calls.
     */
    public MobEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
