/*
 * Covers forgotten-passcode recovery. The calculator's reset digits open the reset screen, and the
 * saved security answer unlocks a new passcode or a new pattern. A wrong answer offers a recovery
 * mail only when a recovery address is saved. Mail tests start a RecoveryMailServer on a free port
 * that writes into a temporary folder, and point the app at it through the calculatorvault.mailUrl
 * system property, which the After method clears before stopping the server. setUp seeds the
 * preferences these tests rely on before answer builds the screen.
 */
package ph.zennolix.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.calculator;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.next;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.prefs;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.press;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.text;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.type;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.vaultmail.RecoveryMailServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ph.zennolix.calculatorvault.HttpJsonParser;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.applock.LockPatternActivity;

/** Forgot passcode: the security question, a new passcode, the recovery mail. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasscodeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set by startServer; a test that stops the server early sets this to null so the After method
     * does not stop it a second time.
     */
    private RecoveryMailServer server;

    @After
    public void stopServer() {
        // System properties are shared across the whole JVM, so the property is cleared after each
        // test and later tests cannot reach a stopped server.
        System.clearProperty("calculatorvault.mailUrl");
        if (server != null) {
            server.stop();
        }
    }

    private File startServer() throws Exception {
        File mails = temp.newFolder("mails");
        // Port 0 lets the system pick a free port, and server.url() then gives the address the app
        // is told to use.
        server = new RecoveryMailServer(0, mails);
        server.start();
        System.setProperty("calculatorvault.mailUrl", server.url());
        return mails;
    }

    private static void setUp(String regEmail) {
        // Seeds passcode 1234, the nickname question with answer Ace, and the recovery address;
        // the tests treat an empty regEmail as having no recovery address.
        prefs().edit().putString("pwd", "1234").putString("que", "What is my nickname?")
                .putString("ans", "Ace").putString("regEmail", regEmail).putBoolean("isset", true).commit();
    }

    private static Activity answer(Intent intent, String answer) {
        // The intent may be null, in which case the screen is built with a default intent.
        Activity reset = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();
        type(reset, R.id.et_ans, answer);
        reset.findViewById(R.id.save_btn).performClick();
        return reset;
    }

    /** Sends the recovery mail and waits for the dialog's answer. */
    private static SweetAlertDialog sendMail(Activity reset) throws InterruptedException {
        reset.findViewById(R.id.send_btn).performClick();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The result arrives later, so this polls up to 500 times every 20 ms (about 10 seconds),
        // running main-looper work each time until the dialog leaves the progress type; on timeout
        // the dialog is returned still in progress.
        for (int i = 0; i < 500 && dialog.getAlerType() == SweetAlertDialog.PROGRESS_TYPE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dialog;
    }

    @Test
    public void resetCodeThenTheRightAnswerSetsANewPasscode() {
        setUp("");
        Activity calc = calculator();
        // The digits alone start nothing; the following '=' opens the reset screen.
        press(calc, "11223344");
        assertNull(next(calc));
        press(calc, "=");
        Intent toReset = shadowOf(calc).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), toReset.getComponent().getClassName());

        // The lower-case ace matches the stored Ace, so the answer is compared without regard to
        // case and the new passcode fields appear.
        Activity reset = answer(toReset, "ace");
        assertEquals("What is my nickname?", text(reset, R.id.tv_que));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llNewPwd).getVisibility());
        type(reset, R.id.new_pwd, "5678");
        type(reset, R.id.repeat_pwd, "5678");
        reset.findViewById(R.id.save_btn).performClick();
        assertEquals("5678", prefs().getString("pwd", null));
        // Saving the new passcode stores it, sends the user to the home screen and finishes the
        // reset screen.
        assertTrue(shadowOf(reset).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(reset.isFinishing());
    }

    @Test
    public void wrongAnswerIsRefusedAndOffersTheMailOnlyWithARecoveryAddress() {
        setUp("me@example.com");
        Activity reset = answer(null, "Bob");
        assertEquals("Incorrect Answer!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reset.findViewById(R.id.llNewPwd).getVisibility());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llMail).getVisibility());

        setUp("");
        // With an empty recovery address the mail panel stays hidden, and the passcode is still
        // 1234.
        assertEquals(View.GONE, answer(null, "Bob").findViewById(R.id.llMail).getVisibility());
        assertEquals("1234", prefs().getString("pwd", null));
    }

    @Test
    public void fromALockTheRightAnswerOpensANewPattern() {
        setUp("");
        prefs().edit().putBoolean("isPattern", true).commit();
        // With isPattern set and isFromReset in the intent, the right answer starts
        // LockPatternActivity to create a new pattern instead of showing the passcode fields.
        Activity reset = answer(new Intent().putExtra("isFromReset", true), "Ace");
        Intent next = shadowOf(reset).getNextStartedActivity();
        assertEquals(LockPatternActivity.createPatternAction, next.getAction());
        assertEquals(LockPatternActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mailIsSentThenAFailedRetryReportsItsOwnFailure() throws Exception {
        File mails = startServer();
        setUp("me@example.com");
        assertEquals("Email Sent!", sendMail(answer(null, "Bob")).getTitleText());
        File[] sent = mails.listFiles();
        assertEquals(1, sent.length);
        String mail = new String(Files.readAllBytes(sent[0].toPath()), "UTF-8");
        // The saved mail begins with a To header for the recovery address and carries the current
        // passcode.
        assertTrue(mail, mail.startsWith("To: me@example.com") && mail.contains("1234"));

        server.stop();
        server = null;
        // With the server gone, the retry reports failure with this exact title, and the earlier
        // success does not carry over.
        assertEquals("Email Failed to send! 0", sendMail(answer(null, "Bob")).getTitleText());
    }

    @Test
    public void serverRefusesAnAddressThatIsNoEmail() throws Exception {
        File mails = startServer();
        setUp("me at home");
        SweetAlertDialog dialog = sendMail(answer(null, "Bob"));
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog.getAlerType());
        assertEquals("Email Failed to send! 0", dialog.getTitleText());
        // An address that is not an email is refused: the dialog becomes an error and nothing is
        // written to the mails folder.
        assertEquals(0, mails.listFiles().length);
    }

    @Test
    public void withNoSavedAnswerTheDefaultWordIsRefused() {
        prefs().edit().putString("pwd", "1234").putBoolean("isset", true).commit();
        // With no answer saved in the preferences, the word default must not be accepted as the
        // answer.
        Activity reset = answer(null, "default");
        assertEquals("Incorrect Answer!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reset.findViewById(R.id.llNewPwd).getVisibility());
    }

    @Test
    public void anAnswerInUtf8IsReadAsSent() throws Exception {
        // A one-off JDK HttpServer on the loopback address and a free port answers every path with
        // a fixed UTF-8 JSON body, so the parser's decoding of non-ASCII text can be checked.
        HttpServer json = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        json.createContext("/", exchange -> {
            byte[] body = "{\"request\":1,\"to\":\"José Müller\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        json.start();
        try {
            // requestJson is called with POST and an empty parameter list; the test only checks
            // that the accented name comes back unchanged.
            JSONObject answer = new HttpJsonParser().requestJson("http://127.0.0.1:" + json.getAddress().getPort() + "/",
                    "POST", new ArrayList<>());
            assertEquals("José Müller", answer.getString("to"));
        } finally {
            // Stopped in finally with no delay, so the server is freed even when the assert fails.
            json.stop(0);
        }
    }
}
