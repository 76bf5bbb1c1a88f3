/*
 * Checks the database helper's record and account tables directly, after AppDriver.reset has given
 * a fresh phone and the local score server before each test. One test shows each test length
 * keeping one record and the app keeping one account. The other shows that records count as
 * pending only once an account exists, that posting refuses an account whose userid is -1, and
 * that it succeeds once a registered account is saved.
 */
package com.rentedor.typingtest;

import static com.rentedor.typingtest.AppDriver.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Database db;

    @Before
    public void setUp() throws Exception {
        // reset clears the static helper, so Database.get below builds one for this test's
        // application instead of returning one cached by an earlier test.
        AppDriver.reset();
        db = Database.get(RuntimeEnvironment.getApplication());
    }

    private long rows(String table) {
        // Counts rows straight from SQLite, so the checks see table sizes regardless of what the
        // helper's own getters return.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
    }

    @Test
    public void aLengthKeepsOneRecordAndTheAppOneAccount() {
        db.updateRecord(record(100, 30));
        db.updateRecord(record(200, 30));
        db.updateRecord(record(50, 60));
        // Three saves over two lengths leave two rows: 30 seconds keeps 200, the later of its two
        // scores, and 60 seconds keeps its only score, 50.
        assertEquals(2, rows("record"));
        assertEquals(200, db.getRecord(30).score);
        assertEquals(50, db.getRecord(60).score);

        db.updateAccount(new Account("first", -1));
        db.updateAccount(new Account("second", 4));
        // The second account replaces the first rather than adding a row, and its userid of 4
        // leaves nothing pending.
        assertEquals(1, rows("account"));
        assertEquals("second", db.getAccount().sessionId);
        assertFalse(db.accountPending());
    }

    @Test
    public void pendingRecordsNeedAnAccountAndArePostedOnceItIsActive() throws Exception {
        db.updateRecord(record(100, 30));
        // With no account saved, an unposted record is not yet pending.
        assertFalse(db.recordsPending());

        db.updateAccount(new Account("waiting", -1));
        assertTrue(db.recordsPending());
        // A userid of -1 makes the record pending, but posting it throws the not-activated
        // message.
        assertEquals("Post highscore failed. Account not activated yet",
                assertThrows(Exception.class, db::postPendingRecords).getMessage());

        Account account = new Account();
        // reg registers with the local server, so the account saved next can post the pending
        // 30-second record.
        account.reg("eve@example.com", "Eve", "");
        db.updateAccount(account);
        db.postPendingRecords();
        assertTrue(db.getRecord(30).posted);
        assertFalse(db.recordsPending());
    }
}
