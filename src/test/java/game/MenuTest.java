/*
 * Walks the menu screens through the shared harness: keys are pressed, frames run, and GameCanvas
 * statics and named fields are read to check where each step lands. All tests share one booted
 * game, so name order matters: the first passes the startup screens, the second waits for the
 * save, and the last two end the game. Each menu test enters its screen through open and leaves it
 * with SOFT_RIGHT back to screen 3.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu screens, tried as a user goes through them. Tests run in name order: the store is
 * read on the first menu, and the last test ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /** Opens main menu entry n, counting down from the first. */
    private static void open(int entry) throws Exception {
        // Going to the menu first makes the DOWN count start at entry 0 whatever screen the last
        // test left.
        toMenu();
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        frames(3);
    }

    @Test
    public void a_startGoesThroughLoaderAndTitleToMenu() throws Exception {
        // System.err is swapped for a buffer so startup errors can be checked after the run; the
        // finally block restores it even if an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            GameCanvas.previousScreenId = 0;
            frames(10);
            // The screens go 6, then 21, then 2 on SOFT_RIGHT, then 3 on FIRE.
            assertEquals(6, GameCanvas.screenId);
            assertEquals(50, get("sceneTimer"));
            until(21, 20);
            frames(30);
            assertEquals(21, GameCanvas.screenId);
            press(SOFT_RIGHT);
            assertEquals(2, GameCanvas.screenId);
            press(FIRE);
            assertEquals(3, GameCanvas.screenId);
        } finally {
            System.setErr(err);
        }
        // Only a missing sound device may be reported on the way.
        for (String line : log.toString().split("\n")) {
            // Stack trace continuation lines (a leading tab or "Caused") and blank lines are
            // skipped, so only each report's first line is matched.
            if (!line.startsWith("\t") && !line.startsWith("Caused") && line.trim().length() > 0) {
                assertTrue(line, line.contains("line") || line.contains("Line"));
            }
        }
    }

    @Test
    public void b_menuReadsTheSaveOnItsFirstShow() throws Exception {
        // The save is read in the background, so the test waits for loadState to reach 1 before it
        // counts the records.
        await(() -> get("loadState").equals(1));
        assertEquals(1, RecordStore.openRecordStore("SKY.sav", false).getNumRecords());
    }

    @Test
    public void c_menuStepsWrapAndGoBackToTitle() throws Exception {
        toMenu();
        press(UP);
        // UP from entry 0 wraps to 6, so the menu has seven entries; RIGHT from 6 wraps forward to
        // 0.
        assertEquals(6, get("selection"));
        press(RIGHT);
        assertEquals(0, get("selection"));
        press(SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenId);
        toMenu();
        // Left idle on the menu for 252 frames, the game falls back to screen 21.
        frames(252);
        assertEquals(21, GameCanvas.screenId);
    }

    @Test
    public void d_settingsSwitchSoundAndMusic() throws Exception {
        open(2);
        assertEquals(29, GameCanvas.screenId);
        // The starting flags are read first because earlier tests may leave either one on; FIRE
        // flips the flag of the row under the cursor.
        boolean sound = GameCanvas.soundOn;
        boolean music = GameCanvas.musicOn;
        press(FIRE);
        assertEquals(!sound, GameCanvas.soundOn);
        press(DOWN);
        press(FIRE);
        assertEquals(!music, GameCanvas.musicOn);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenId);
    }

    @Test
    public void e_helpPagesShowAndReleaseTheSprite() throws Exception {
        open(3);
        assertEquals(28, GameCanvas.screenId);
        // Page 1 has no sprite, and page 2 puts one at the head of the actor list.
        press(RIGHT);
        assertNull(get("helpSprite"));
        press(RIGHT);
        Actor sprite = (Actor) get("helpSprite");
        assertEquals(sprite.slot, GameCanvas.actorHead);
        // Five presses from page 2 would reach 7, but the page stops at 5. Four LEFT presses then
        // reach page 1, which must free the sprite and leave actorHead at -1.
        for (int i = 0; i < 5; i++) {
            press(RIGHT);
        }
        assertEquals(5, get("helpPage"));
        for (int i = 0; i < 4; i++) {
            press(LEFT);
        }
        assertNull(get("helpSprite"));
        assertEquals(-1, GameCanvas.actorHead);
        press(RIGHT);
        assertNotNull(get("helpSprite"));
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenId);
        assertEquals(-1, GameCanvas.actorHead);
    }

    @Test
    public void f_highScoresHaveTwoPages() throws Exception {
        open(4);
        assertEquals(13, GameCanvas.screenId);
        press(RIGHT);
        assertEquals(1, GameCanvas.selectedPage);
        press(RIGHT);
        assertEquals(0, GameCanvas.selectedPage);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenId);
    }

    @Test
    public void g_aboutTextScrolls() throws Exception {
        open(5);
        assertEquals(270, GameCanvas.screenId);
        // One frame moves aboutScroll by -6. At that rate 80 frames would move it 480 further, so
        // staying above -145 shows the scroll stops or restarts first.
        int top = (Integer) get("aboutScroll");
        frames(1);
        assertEquals(top - 6, get("aboutScroll"));
        frames(80);
        assertTrue((Integer) get("aboutScroll") > -145);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenId);
    }

    @Test
    public void h_musicAndSoundFollowTheSettings() throws Exception {
        GameCanvas.musicOn = true;
        GameCanvas.playMusic(9);
        Player first = GameCanvas.bgmPlayer;
        assertEquals(Player.STARTED, first.getState());
        GameCanvas.playMusic(10);
        // The player a new track replaces is closed.
        assertEquals(Player.CLOSED, first.getState());
        GameCanvas.musicOn = false;
        GameCanvas.playMusic(11);
        assertEquals(11, get("currentMusic"));
        assertEquals(Player.STARTED, GameCanvas.bgmPlayer.getState());
    }

    @Test
    public void i_quitScreenSavesAndBackReturns() throws Exception {
        open(6);
        assertEquals(30, GameCanvas.screenId);
        // Opening screen 30 writes the save, which is 50 bytes long once loadState reaches -1.
        await(() -> get("loadState").equals(-1));
        assertEquals(50, RecordStore.openRecordStore("SKY.sav", false).getRecord(1).length);
        press(SOFT_LEFT);
        assertEquals(3, GameCanvas.screenId);
        assertFalse((Boolean) get("quitRequested"));
        // Back in the menu, the loading screens save again.
        set("unlockedCount", 3);
        GameCanvas.setScene(6);
        // The first byte of record 1 holds unlockedCount, so it reads 3 after scene 6 saves.
        await(() -> RecordStore.openRecordStore("SKY.sav", false).getRecord(1)[0] == 3);
    }

    @Test
    public void j_portalEntryRequestsItsAddressAndEnds() throws Exception {
        toMenu();
        press(DOWN);
        press(FIRE);
        assertEquals("http://wap.portal.example/?from=game", requestedUrl);
        canvas.run();
        assertTrue(destroyed);
    }

    @Test
    public void k_exitConfirmEndsTheGame() throws Exception {
        set("quitRequested", Boolean.FALSE);
        open(6);
        press(SOFT_RIGHT);
        assertEquals(31, GameCanvas.screenId);
        press(SOFT_RIGHT);
        assertTrue((Boolean) get("quitRequested"));
        set("quitRequested", Boolean.FALSE);
        requestedUrl = null;
        destroyed = false;
        press(SOFT_LEFT);
        assertEquals("http://wap.portal.example/?from=game", requestedUrl);
        canvas.run();
        assertTrue(destroyed);
    }
}
