/*
 * Receives the loaded theme list, or a signal that loading failed.
 */
package ph.zennolix.calculatorvault.themes;

import java.util.ArrayList;

public interface ThemeListCallback {
    void onLoaded(ArrayList<?> files);

    void onFailure();

}
