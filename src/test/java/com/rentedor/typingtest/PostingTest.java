/*
 * Tests posting a new 30-second highscore from the results screen against the local score server.
 * Accepting the graph's offer either opens registration or posts with the saved account. Each
 * outcome is read from the record's posted flag and from the server's 30-second table, fetched by
 * highscoreOf. Other tests cover an expired session, an account waiting for email activation, a
 * post that fails after the screen is recreated, and cancelling a pending registration.
 */
package com.rentedor.typingtest;

import static com.rentedor.typingtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    private Database db;

    @Before
    public void setUp() throws Exception {
        reset();
        db = Database.get(RuntimeEnvironment.getApplication());
    }

    /** The row of the 30-second table that account holds. */
    private static Record highscoreOf(Account account) throws Exception {
        List<Record> table = new ArrayList<Record>();
        // Fetches the server's 30-second table into the list and picks the account's row by
        // userid; it returns null when that account has no row.
        Network.getHighscores(table, 30, null, 1000);
        for (Record row : table) {
            if (row.userid == account.userid) return row;
        }
        return null;
    }

    @Test
    public void aFirstHighscoreIsPostedOnceRegistered() throws Exception {
        acceptOffer();
        // An empty email is refused inside the dialog, which stays open and shows the error text.
        Dialog register = register("", "Ann", "");
        TextView error = register.findViewById(R.id.reg_error);
        waitFor(() -> register.isShowing() && error.length() > 0);
        assertEquals("Please enter your email address", error.getText().toString());

        // The dialog still showing takes the corrected details, and registering posts the pending
        // 30-second record.
        register("ann@example.com", "Ann", "http://ann.example");
        waitFor(() -> !dialog().isShowing());
        Record posted = db.getRecord(30);
        assertTrue(posted.posted);
        Record row = highscoreOf(db.getAccount());
        assertEquals("Ann", row.username);
        assertEquals(posted.score, row.score);
        // The method is the label of the keyboard that reset enabled.
        assertEquals(KEYBOARD_LABEL, row.method);
    }

    @Test
    public void theSavedAccountPostsWithoutRegistering() throws Exception {
        Account account = new Account();
        account.reg("bo@example.com", "Bo", "");
        // With a registered account already saved, accepting the offer posts without any register
        // dialog.
        db.updateAccount(account);
        acceptOffer();
        waitFor(() -> !dialog().isShowing());
        assertTrue(db.getRecord(30).posted);
        assertEquals(db.getRecord(30).score, highscoreOf(account).score);
    }

    @Test
    public void aPostThatFailsAfterTheScreenTurnedShowsItsErrorOnTheNewScreen() throws Exception {
        db.updateAccount(new Account("held", 7));
        ActivityController<After> screen;
        // The held socket never accepts, so the post started by the accepted offer is still
        // waiting when the screen is recreated. It fails only once the socket closes.
        try (ServerSocket held = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", "" + held.getLocalPort());
            screen = Robolectric.buildActivity(After.class, results()).setup();
            answer("New record", DialogInterface.BUTTON_POSITIVE);
            screen.recreate();
        }
        // The error alert's context wraps the recreated activity, so the failure is shown on the
        // screen that replaced the one where the offer was accepted.
        assertSame(screen.get(), ((ContextWrapper) alert("Error connecting to server").getContext()).getBaseContext());
    }

    @Test
    public void anExpiredSessionAsksToRegisterAgain() throws Exception {
        // The server answers this session id as expired.
        db.updateAccount(new Account("expired", 7));
        acceptOffer();
        waitFor(() -> dialog().findViewById(R.id.reg_error) != null && dialog().isShowing());
        assertEquals("Your session has expired. Please supply your registration details again:",
                ((TextView) dialog().findViewById(R.id.reg_error)).getText().toString());
        // The expired account is dropped and the record stays unposted until the player registers
        // again.
        assertNull(db.getAccount());
        assertFalse(db.getRecord(30).posted);
    }

    @Test
    public void aPendingAccountLogsInOnceActivatedAndPostsTheHighscore() throws Exception {
        // Registering Cy outside the app first means the server already knows the email, so the
        // app's registration below meets the existing-account question.
        new Account().reg("cy@example.com", "Cy", "");
        acceptOffer();
        register("cy@example.com", "Cy", "");
        answer("We detected that you already have an account", DialogInterface.BUTTON_POSITIVE);
        // Answering yes leaves a pending account, userid -1, until the email link is opened.
        assertEquals(-1, db.getAccount().userid);

        // Reopening the results shows the not-yet-opened reminder, and answering yes leaves the
        // record unposted.
        start(results());
        answer("Your email activation key has not yet been opened", DialogInterface.BUTTON_POSITIVE);
        assertFalse(db.getRecord(30).posted);

        // activationLink holds the last https link the server printed, here Cy's. Opening it
        // activates the account, so the next results screen posts the pending record.
        new URL(activationLink).openStream().close();
        start(results());
        alert("Your pending highscore has been posted.");
        assertTrue(db.getRecord(30).posted);
        assertEquals(db.getRecord(30).score, highscoreOf(db.getAccount()).score);
    }

    @Test
    public void aSavedAccountWhosePendingPostFailsSeesTheError() throws Exception {
        // A saved account with an unposted record makes the results screen post it at start, which
        // surfaces the expired-session error.
        db.updateAccount(new Account("expired", 7));
        db.updateRecord(record(10, 30));
        start(results());
        alert("Your session has expired");
        assertFalse(db.getRecord(30).posted);
    }

    @Test
    public void cancellingAPendingRegistrationDeletesTheAccount() throws Exception {
        // Answering no to the activation reminder deletes the pending account.
        db.updateAccount(new Account("pending", -1));
        start(results());
        answer("Your email activation key has not yet been opened", DialogInterface.BUTTON_NEGATIVE);
        assertNull(db.getAccount());
    }
}
