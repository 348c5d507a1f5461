package ph.zennolix.calculatorvault.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import ph.zennolix.calculatorvault.R;

/**
 * Radio choice of what turning the phone face down does: 0 closes the app (home screen), 1 opens
 * another app, 2 opens a website. The current choice comes in the "position" argument and is
 * preselected; a pick closes the dialog and is handed to the host activity, which implements
 * {@link ActionChoiceListener}.
 */
public class ActionChoiceDialog extends DialogFragment {

    public interface ActionChoiceListener {
        void onActionChosen(int pos);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The trim drops any whitespace around the resource strings.
        final CharSequence[] choices = new CharSequence[]{
                getResources().getString(R.string.action_close_app).trim(),
                getResources().getString(R.string.action_another_app).trim(),
                getResources().getString(R.string.action_website).trim()};
        // Missing arguments or a missing key preselect 0, which closes the app.
        int position = getArguments() != null ? getArguments().getInt("position", 0) : 0;

        // The custom dialog style is applied only from Lollipop on.
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                : new AlertDialog.Builder(getActivity());
        builder.setTitle("When the phone is turned face down");
        builder.setSingleChoiceItems(choices, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host activity must implement ActionChoiceListener, or this cast throws.
                ActionChoiceListener listener = (ActionChoiceListener) getActivity();
                dialog.dismiss();
                listener.onActionChosen(which);
            }
        });
        // Cancel keeps the current choice, and the listener is not called.
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
