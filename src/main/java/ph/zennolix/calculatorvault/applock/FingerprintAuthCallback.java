/*
 * Runs a fingerprint authentication session and forwards its outcome to a FingerprintListener.
 * startListening stores the listener, creates a fresh cancellation signal and registers this
 * object with the FingerprintManager. The system's callbacks arrive here, and stopListening
 * cancels through the same signal.
 */
package ph.zennolix.calculatorvault.applock;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

@TargetApi(23)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    Context context;
    /**
     * Assigned only in startListening; the success and failure callbacks dereference it, so they
     * rely on startListening having run first.
     */
    public FingerprintListener listener;
    /**
     * Signal used to stop listening.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Whether the listener has been canceled.
     */
    private boolean cancelled;

    public FingerprintAuthCallback(Context context) {
        this.context = context;
    }

    public void reset() {
        cancellationSignal = new CancellationSignal();
        cancelled = false;
    }

    public void startListening(FingerprintManager manager,
                               FingerprintManager.CryptoObject cryptoObject, FingerprintListener listener) {

        this.listener = listener;
        cancellationSignal = new CancellationSignal();
        cancelled = false;

        // Without the permission the session never starts, and the listener hears nothing.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }

    /**
     * Clearing the signal makes a second call do nothing.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Errors and help messages are dropped without telling the listener.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
    }

    /**
     * Called for each rejected finger, so onFailure can fire several times in one session.
     */
    @Override
    public void onAuthenticationFailed() {
        listener.onFailure();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onSuccess();
    }

    public interface FingerprintListener {
        void onSuccess();

        void onFailure();
    }
}
