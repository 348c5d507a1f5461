/*
 * Drives the browser activity under Robolectric. One test reaches the browser from the vault's
 * browser tile and types addresses into the address bar. The other fills the shadow web view's
 * history and presses the buttons under the bar. The helper go focuses the bar before sending
 * Enter, and button finds views by their visible text.
 */
package ph.zennolix.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.document.DocumentLockerTest;
import ph.zennolix.calculatorvault.widget.MobEditView;

/** The private browser: the address bar and the buttons under it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void typedAddressesLoadInTheWebView() throws Exception {
        // The browser is built from the intent the vault's browser tile started, so it follows the
        // same route a user takes.
        MainActivity main = DocumentLockerTest.openLocker(R.id.lay_browser).get();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        go(browser, "example.com");
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
        go(browser, "https://example.org/page");
        assertEquals("https://example.org/page", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theButtonsGoBackForwardReloadAndClear() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        // The shadow history holds two entries with b current, so Back should land on a and
        // Forward should return to b.
        shadowOf(web).pushEntryToHistory("http://a.example/");
        shadowOf(web).pushEntryToHistory("http://b.example/");
        button(browser, "Back").performClick();
        assertEquals("http://a.example/", web.getOriginalUrl());
        button(browser, "Forward").performClick();
        assertEquals("http://b.example/", web.getOriginalUrl());
        button(browser, "Reload").performClick();
        // The shadow counts the reload instead of recording a new URL load.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        ((MobEditView) browser.findViewById(R.id.txtUrl)).setText("example.com");
        button(browser, "Clear").performClick();
        assertEquals("", ((MobEditView) browser.findViewById(R.id.txtUrl)).getText().toString());
    }

    /** Types an address in the address bar and sends it with Enter. */
    static void go(BrowserActivity browser, String address) {
        MobEditView url = browser.findViewById(R.id.txtUrl);
        // The field is made the activity's current focus before Enter is dispatched, so the key
        // arrives as it would from a focused bar.
        shadowOf(browser).setCurrentFocus(url);
        url.setText(address);
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Collects every view under the window's decor whose text matches, and returns the first one;
     * if nothing matches, get(0) throws IndexOutOfBoundsException, so a renamed button fails the
     * test here.
     */
    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
