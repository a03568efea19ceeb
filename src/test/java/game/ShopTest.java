/*
 * Tests the shop from play: opening and navigating it, the confirmation text, and paid and unpaid
 * purchases through SmsPurchase. confirmPage reaches an item's confirmation screen 23, and send
 * shows the text, confirms it and waits for SmsPurchase to leave state 1. The SMS connection
 * refuses payment unless a test sets it to accept, and @After sets it back to refusing after each
 * test.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.util.SmsPurchase;

/**
 * The shop and its purchases, tried as a user goes through them. The billing stand-in answers
 * unpaid unless a test sets it to accept.
 */
public class ShopTest {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @After
    public void unpaid() {
        org.microemu.cldc.sms.Connection.setAccepting(false);
    }

    /** From play, opens the shop and the confirmation page of item index. */
    static void confirmPage(int index) throws Exception {
        PlayTest.newGame(1);
        press(SOFT_RIGHT);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(23, GameCanvas.screenId);
    }

    /** Shows the whole text with the down key, confirms with the left soft key and waits for the answer. */
    static void send() throws Exception {
        press(DOWN);
        // One DOWN reveals the whole text, so the cursor ends on the last character.
        assertEquals(GameCanvas.textLength, GameCanvas.textCursor[1] + 1);
        press(SOFT_LEFT);
        await(() -> SmsPurchase.state != 1);
        // The sender resets the text cursor after it sets the state, so let it finish first.
        Thread.sleep(50);
        frames(1);
    }

    @Test
    public void shopOpensFromPlayItsRowsWrapAndBackReturns() throws Exception {
        PlayTest.newGame(1);
        press(SOFT_RIGHT);
        assertEquals(22, GameCanvas.screenId);
        press(UP);
        // UP from row 0 wraps to 3, so the shop has four rows.
        assertEquals(3, get("selection"));
        press(DOWN);
        assertEquals(0, get("selection"));
        tap(100, 130);
        // The first tap on a row selects it, and a second tap on the same row opens screen 23.
        assertEquals(1, get("selection"));
        assertEquals(22, GameCanvas.screenId);
        tap(100, 130);
        assertEquals(23, GameCanvas.screenId);
        press(SOFT_RIGHT);
        assertEquals(22, GameCanvas.screenId);
        assertEquals(-1, SmsPurchase.state);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.screenId);
        // A tap at (230, 310) during play opens the shop.
        tap(230, 310);
        assertEquals(22, GameCanvas.screenId);
    }

    @Test
    public void buyingShowsTheTextThenFailsUnpaidAndReturnsToTheShop() throws Exception {
        confirmPage(1);
        frames(3);
        int shown = GameCanvas.textCursor[1];
        frames(1);
        // The confirmation text shows one more character each frame.
        assertEquals(shown + 1, GameCanvas.textCursor[1]);
        press(SOFT_LEFT);
        assertEquals(0, SmsPurchase.state);
        send();
        // An unpaid answer sets state 3, and FIRE returns to the shop with the count unchanged.
        assertEquals(3, SmsPurchase.state);
        press(FIRE);
        assertEquals(22, GameCanvas.screenId);
        assertEquals(0, SmsPurchase.completedCounts[1]);
    }

    @Test
    public void reviveIsOfferedOnTheLastLifeAndGivesHealthPowerAndALife() throws Exception {
        org.microemu.cldc.sms.Connection.setAccepting(true);
        PlayTest.newGame(1);
        Actor.mode = 0;
        Actor.lives = 1;
        Actor.player.hp = 0;
        frames(1);
        // Losing the last life opens screen 23 with the revive offer.
        assertEquals(23, GameCanvas.screenId);
        send();
        assertEquals(2, SmsPurchase.state);
        press(SOFT_LEFT);
        assertEquals(12, GameCanvas.screenId);
        assertEquals(Actor.player.maxHp, Actor.player.hp);
        assertEquals(4, Actor.mode);
        // An accepted revive refills hp, sets mode 4 and keeps the last life instead of ending the
        // game.
        assertEquals(1, Actor.lives);
        frames(5);
        assertEquals(12, GameCanvas.screenId);
    }

    @Test
    public void acceptedPurchasesApplyOnceAndCannotBeBoughtTwice() throws Exception {
        org.microemu.cldc.sms.Connection.setAccepting(true);
        confirmPage(3);
        send();
        assertEquals(1, SmsPurchase.completedCounts[3]);
        press(SOFT_LEFT);
        assertEquals(22, GameCanvas.screenId);
        assertEquals(-1, Actor.bombCount);
        frames(3);
        // Three more frames do not apply the purchase again, and trySend refuses item 3 after one
        // purchase.
        assertEquals(1, SmsPurchase.completedCounts[3]);
        assertFalse(SmsPurchase.trySend((byte) 3));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        send();
        press(SOFT_LEFT);
        assertEquals(17, Actor.weaponAnim);
        press(SOFT_RIGHT);
        assertEquals(12, GameCanvas.screenId);
        // The centre key now cycles the three weapons.
        press(FIRE);
        // Three FIREs cycle weaponStage from -2 back to 0, which shows the third weapon.
        assertEquals(-2, Actor.weaponStage);
        press(FIRE);
        press(FIRE);
        assertEquals(0, Actor.weaponStage);
        assertEquals(21, Actor.weaponAnim);
    }
}
