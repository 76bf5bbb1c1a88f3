package com.rentedor.typingtest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app in Robolectric as a person would, on a phone with a keyboard, beside the score server of stubs/. */
class AppDriver {

    static final String KEYBOARD_PACKAGE = "com.example.keyboard";
    static final String KEYBOARD_LABEL = "Sample Keyboard";

    /**
     * Zero until the score server has started; the port, trust and server then stay for every test
     * in this JVM.
     */
    private static int serverPort;
    private static SSLSocketFactory serverTrust;
    static volatile String activationLink;

    /** What the test taken once by results() showed on the way. */
    static int redAfterWrongKey, redAfterMending;
    static boolean textGrew;
    private static Intent results;

    /** A phone's fresh state: no database helper left from another test, and a running keyboard. */
    static void reset() throws Exception {
        // Database keeps its helper in a static field. Clearing it makes the next Database.get
        // build one for this test's application, not reuse one from an earlier test.
        Field database = Database.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        // The keyboard is both enabled and running, one entry each, under the same component name.
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                        KEYBOARD_PACKAGE, KEYBOARD_PACKAGE + ".Service", KEYBOARD_LABEL, null)));
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(KEYBOARD_PACKAGE, KEYBOARD_PACKAGE + ".Service");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));
        // Runs on every reset because tests point https.proxyPort at other sockets and leave it
        // there.
        useServer();
    }

    /**
     * Starts java stubs/ScoreServer.java once, points the app's HTTPS at it and trusts its
     * certificate, as a phone trusts the real server's.
     */
    static synchronized void useServer() throws Exception {
        if (serverPort == 0) {
            // Port argument 0 lets the server pick a free port. It prints that port as the last
            // word of its first line.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/ScoreServer.java", "0").redirectErrorStream(true).start();
            // The server is a separate process, so only this hook ends it, when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String first = out.readLine();
            serverPort = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
            // The second line names the keystore and its password. Split at spaces and '=', they
            // are fields 1 and 3.
            String[] trust = out.readLine().split("[ =]");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(trust[1])) {
                store.load(in, trust[3].toCharArray());
            }
            TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trusted.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trusted.getTrustManagers(), null);
            serverTrust = tls.getSocketFactory();
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        if (line.contains("https://")) activationLink = line.substring(line.indexOf("https://"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
        // Every HTTPS connection the app makes goes to the local server as its proxy, whatever
        // host it names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + serverPort);
        // Trusts only the certificates in the server's keystore.
        HttpsURLConnection.setDefaultSSLSocketFactory(serverTrust);
    }

    /** Starts the app from the manifest's launcher intent and waits for the first-run quote load. */
    static Entrance launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Entrance entrance = (Entrance) start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Returns at once if no dialog was ever shown.
        waitFor(() -> dialog() == null || !dialog().isShowing());
        return entrance;
    }

    static Activity start(Intent intent) throws Exception {
        // The intent must name a component, since the class is taken from it. setup() takes the
        // activity through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Waits for the screen that from starts, and starts it with the app's own intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // Peeks first so that waiting does not consume the intent.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return (T) start(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Runs the main looper, the clock going on, until done holds, then what other threads posted
     * up to then; a phone's minute at the most.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is wall-clock time. Each round moves the looper clock on 100 ms so delayed
        // posts run, and sleeps 10 ms so other threads can post.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Runs what is already queued without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for an alert whose message starts with message. */
    static AlertDialog alert(String message) throws InterruptedException {
        // Looks only at the latest dialog. An alert covered by a later dialog never matches.
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()).startsWith(message));
        return (AlertDialog) dialog();
    }

    /** Waits for an alert whose message starts with message and taps its button. */
    static void answer(String message, int button) throws InterruptedException {
        alert(message).getButton(button).performClick();
        // Runs what the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the results, waits for the graph's offer to post the new highscore and says yes. */
    static After acceptOffer() throws Exception {
        After after = (After) start(results());
        answer("New record", DialogInterface.BUTTON_POSITIVE);
        return after;
    }

    /** Waits for the register dialog, fills it in and taps Register. */
    static Dialog register(String email, String name, String website) throws InterruptedException {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.reg_email) != null);
        Dialog register = dialog();
        ((TextView) register.findViewById(R.id.reg_email)).setText(email);
        ((TextView) register.findViewById(R.id.reg_name)).setText(name);
        ((TextView) register.findViewById(R.id.reg_website)).setText(website);
        register.findViewById(R.id.registerButton).performClick();
        return register;
    }

    /** Types each character at the cursor, a key every 150 ms. */
    static void type(TextView input, CharSequence keys) {
        for (int i = 0; i < keys.length(); i++) {
            // The cursor is read before each key, so typing follows it after an edit moves it.
            edit(input, input.getSelectionStart(), input.getSelectionStart(), keys.subSequence(i, i + 1));
        }
    }

    /** What a keyboard does to the input: replaces start to end with keys. */
    static void edit(TextView input, int start, int end, CharSequence keys) {
        ((Editable) input.getText()).replace(start, end, keys);
        // Each key moves the looper clock on 150 ms, the gap the app sees between keys.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** Where the red text starts, -1 where none is. */
    static int redFrom(TextView view) {
        Spanned text = (Spanned) view.getText();
        ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Only the first foreground span counts, and only if it is opaque red. Any other colour
        // gives -1.
        return red.length == 0 || red[0].getForegroundColor() != 0xFFFF0000 ? -1 : text.getSpanStart(red[0]);
    }

    /**
     * The results screen's intent from a test taken once in this JVM: the first letter, a wrong
     * key, the word mended by the keyboard, then the quote typed on to 20 characters before its end.
     */
    static synchronized Intent results() throws Exception {
        // Typed once per JVM and cached. The red and growth fields are set only by this first run.
        if (results == null) {
            Entrance entrance = launch();
            tapRow(entrance, 0);
            TypingTest test = next(entrance);
            TextView text = test.findViewById(R.id.TestTextView);
            TextView input = test.findViewById(R.id.TestInputView);
            String quote = text.getText().toString();
            int before = quote.length();
            // The quote must be at least 23 characters long: three for the mending and 20 left
            // untyped.
            type(input, quote.substring(0, 1));
            type(input, "#");
            redAfterWrongKey = redFrom(input);
            // Replaces the letter and '#' with the first three letters, as a keyboard's correction
            // does.
            edit(input, 0, 2, quote.substring(0, 3));
            redAfterMending = redFrom(input);
            // A 100-character quote is typed up to index 80, and the test then ends on its own.
            type(input, quote.substring(3, before - 20));
            // Compares against the length before typing to see whether more quote was added.
            textGrew = text.length() > before;
            waitFor(() -> shadowOf(test).peekNextStartedActivity() != null);
            results = shadowOf(test).getNextStartedActivity();
        }
        assertNotNull(results);
        return results;
    }

    /** Taps a row of the start screen: a test length, or Highscores. */
    static void tapRow(Entrance entrance, int row) {
        ListView modes = entrance.findViewById(R.id.modesMenu);
        // The row is passed as both position and id, with no row view.
        modes.performItemClick(null, row, row);
    }

    /** A one-key record with the given score, for a test length. */
    static Record record(int score, int duration) {
        // One key 'a', no error position (-1).
        return new Record(new RecordData(new int[] { 3 }, "a", -1, "b", null, 0), -1, null, score,
                "Pad", "1", "", duration, "method=Pad");
    }
}
