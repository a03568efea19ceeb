/*
 * Checks the purchase limits, which are kept as ten counts in record store SMSSav_SKY. The first
 * test writes counts before any purchase and expects them to be read back, and the second buys the
 * two-message activation and reads the saved record. The tests run in name order, because the
 * second one expects the counts the first one wrote.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.util.SmsPurchase;

/**
 * The purchase rules: counts read back from the record store, the limits, the activation's two
 * messages and the record written after a purchase.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @Test
    public void a_countsSavedBeforeAreReadBackAndLimitThePurchases() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        short[] counts = {0, 1, 0, 0, 7, 0, 0, 0, 0, 0};
        for (int i = 0; i < counts.length; i++) {
            // writeShort is big-endian, so count i lands in byte 2i + 1 of the 20-byte record.
            out.writeShort(counts[i]);
        }
        RecordStore store = RecordStore.openRecordStore("SMSSav_SKY", true);
        store.addRecord(bytes.toByteArray(), 0, 20);
        store.closeRecordStore();
        assertEquals(1, SmsPurchase.completedCounts[1]);
        assertEquals(7, SmsPurchase.completedCounts[4]);
        PlayTest.newGame(1);
        // Item 1, already bought once, is refused, while item 4 at 7 is still allowed.
        assertFalse(SmsPurchase.trySend((byte) 1));
        assertTrue(SmsPurchase.trySend((byte) 4));
    }

    @Test
    public void b_activationTakesTwoMessagesThenIsCommittedAndSaved() throws Exception {
        org.microemu.cldc.sms.Connection.setAccepting(true);
        PlayTest.newGame(1);
        press(SOFT_RIGHT);
        press(FIRE);
        ShopTest.send();
        // After the first message the state is 2 but the count is still 0; FIRE returns the state
        // to 0 for the second message.
        assertEquals(2, SmsPurchase.state);
        assertEquals(0, SmsPurchase.completedCounts[0]);
        press(FIRE);
        assertEquals(0, SmsPurchase.state);
        ShopTest.send();
        assertEquals(1, SmsPurchase.completedCounts[0]);
        byte[] record = RecordStore.openRecordStore("SMSSav_SKY", false).getRecord(1);
        assertEquals(20, record.length);
        // Item 0 is now 1 and item 1 is still 1 (bytes 1 and 3); item 4 is still 7 (byte 9) and
        // item 5 is 0 (byte 11).
        assertEquals(1, record[1]);
        assertEquals(1, record[3]);
        assertEquals(7, record[9]);
        assertEquals(0, record[11]);
        press(SOFT_LEFT);
        assertEquals(12, GameCanvas.screenId);
        org.microemu.cldc.sms.Connection.setAccepting(false);
    }
}
