/*
 * Plays the game the way a user would, and also provides the helpers that the other test classes
 * use to reach play. newGame goes from the main menu into play on a given stage, clearStage jumps
 * to the boss and returns the score at the result, skipDialog closes the stage dialog, and count
 * walks the actor list. The tests run in name order on one booted game. Several of them set
 * unlockedCount and musicOn and restore musicOn themselves, so later tests depend on that.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import scene.Scene;

/**
 * Play, tried as a user goes through it: a new game, a stage from its loader to its result, the
 * end of the game, losing, pausing and touch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /** From the main menu: the first plane and difficulty, then stage index stage, into play. */
    static void newGame(int stage) throws Exception {
        set("unlockedCount", 6);
        toMenu();
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < stage; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Screen 11 stays up while the stage loads; screen 20 appears only on stages with an
        // interlude, and SOFT_RIGHT skips it into screen 18.
        while (GameCanvas.screenId == 11) {
            frames(1);
        }
        if (GameCanvas.screenId == 20) {
            press(SOFT_RIGHT);
            until(18, 60);
        }
        until(12, 40);
    }

    /**
     * Destroys the boss and waits until the result screen shows all of its rows; returns the total
     * score as the result screen opened.
     */
    static int clearStage() throws Exception {
        // Scroll 30 lies past row 58, where the boss record spawns, so Actor.boss exists after two
        // frames.
        Scene.scrollY = 30;
        frames(2);
        Actor.boss.hp = 0;
        until(19, 150);
        until(15, 60);
        // The total is read before the 60 frames in which the result screen adds its rows to it.
        int total = GameCanvas.totalScore;
        frames(60);
        return total;
    }

    static void skipDialog() {
        // Both loops are bounded, so a stage with no dialog costs at most 200 frames instead of
        // hanging.
        for (int i = 0; i < 200 && !GameCanvas.dialogOpen; i++) {
            frames(1);
        }
        for (int i = 0; i < 30 && GameCanvas.dialogOpen; i++) {
            press(SOFT_RIGHT);
        }
    }

    static int count(int type) {
        int n = 0;
        // The list runs from actorHead through actorNext and ends at a negative index.
        for (int i = GameCanvas.actorHead; i >= 0; i = GameCanvas.actorNext[i]) {
            n += GameCanvas.actors[i].type == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_newGamePicksPlaneAndDifficultyThenAnUnlockedStage() throws Exception {
        toMenu();
        press(FIRE);
        assertEquals(4, GameCanvas.screenId);
        press(RIGHT);
        press(FIRE);
        assertEquals(4, GameCanvas.screenId);
        // The second plane is locked: FIRE on it keeps screen 4 and sets lockedHint.
        assertEquals(Boolean.TRUE, get("lockedHint"));
        press(LEFT);
        press(DOWN);
        assertEquals(1, GameCanvas.selectedPage);
        press(UP);
        assertEquals(0, GameCanvas.selectedPage);
        press(FIRE);
        assertEquals(5, GameCanvas.screenId);
        assertEquals(0, Actor.planeType);
        press(DOWN);
        // With the unlock count as boot read it, DOWN stays on 0. With three stages open, UP from
        // 0 wraps to 3 - 1 = 2.
        assertEquals(0, get("selection"));
        set("unlockedCount", 3);
        press(UP);
        assertEquals(2, get("selection"));
        press(SOFT_RIGHT);
        assertEquals(4, GameCanvas.screenId);
    }

    @Test
    public void b_stageLoaderReadsRecordsSheetsAndMusic() throws Exception {
        // Music is on only during the loader, so the started player can be checked; it is switched
        // off after so other tests start no players.
        GameCanvas.musicOn = true;
        newGame(1);
        assertEquals(23, GameCanvas.actorRecords.length);
        assertNotNull(GameCanvas.sprites[35].images);
        assertEquals(10, get("currentMusic"));
        assertEquals(Player.STARTED, GameCanvas.bgmPlayer.getState());
        assertEquals(3, Actor.lives);
        GameCanvas.musicOn = false;
    }

    @Test
    public void c_firstStageShowsItsInterludeAndThePlaneFliesIn() throws Exception {
        set("unlockedCount", 1);
        toMenu();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // With one stage open, three FIREs pick the first plane, the first difficulty and the
        // first stage.
        until(20, 30);
        int top = (Integer) get("webTarget");
        frames(3);
        // webTarget falls by 1 per frame, 3 over three frames.
        assertEquals(top - 3, get("webTarget"));
        press(SOFT_RIGHT);
        until(18, 60);
        frames(1);
        // The plane starts below row 250 and flies in to row 249 by the time screen 12 begins.
        assertTrue(Actor.player.posY > 250 << 8);
        until(12, 30);
        assertEquals(249, Actor.player.posY >> 8);
    }

    @Test
    public void d_playScrollsMovesFiresAndShootsEnemiesDown() throws Exception {
        newGame(1);
        skipDialog();
        int scroll = Scene.scrollY;
        frames(4);
        // The view scrolls 2 per frame, 8 over four frames.
        assertEquals(scroll - 8, Scene.scrollY);
        assertTrue(count(1) > 0);
        int x = Actor.player.posX;
        hold('6', 10);
        // Holding the key moves the plane 4 pixels per frame, 40 over ten frames, and it stops at
        // x 228.
        assertEquals(x + (40 << 8), Actor.player.posX);
        hold(RIGHT, 40);
        assertEquals(228 << 8, Actor.player.posX);
        // The enemy is placed in the plane's column at x 228 so the shots reach it.
        Actor enemy = Actor.create(11, 0, -1, 228 << 8, 100 << 8, 2, 1, 0, false, false);
        int score = GameCanvas.totalScore;
        for (int i = 0; i < 40 && enemy.type == 11; i++) {
            frames(1);
        }
        assertTrue(enemy.type != 11);
        assertTrue(GameCanvas.totalScore >= score + 20);
        assertTrue(count(4) > 0);
        Actor.player.hp = 100;
        StageManager.clearBullets();
        StageManager.fire(228 << 8, 230 << 8, 228, 300, 2);
        frames(8);
        // The bullet fired at the plane takes 10 of its 100 hp.
        assertEquals(90, Actor.player.hp);
        for (int i = 0; i < 100 && Scene.effects[0] == null; i++) {
            frames(1);
        }
        assertNotNull(Scene.effects[0]);
    }

    @Test
    public void e_dialogFreezesPlayAndGoesLineByLine() throws Exception {
        newGame(1);
        while (!GameCanvas.dialogOpen) {
            frames(1);
        }
        int scroll = Scene.scrollY;
        frames(6);
        int shown = GameCanvas.textCursor[1];
        frames(1);
        // While the dialog is open the text grows by one character per frame and the scroll holds
        // still.
        assertEquals(shown + 1, GameCanvas.textCursor[1]);
        assertEquals(scroll, Scene.scrollY);
        assertEquals(2, GameCanvas.selectedItem);
        for (int i = 0; i < 30 && GameCanvas.selectedItem == 2; i++) {
            press(FIRE);
        }
        // FIRE moves selectedItem from 2 to 3, and SOFT_RIGHT then closes the dialog so the scroll
        // resumes.
        assertEquals(3, GameCanvas.selectedItem);
        for (int i = 0; i < 10 && GameCanvas.dialogOpen; i++) {
            press(SOFT_RIGHT);
        }
        assertFalse(GameCanvas.dialogOpen);
        frames(1);
        assertTrue(Scene.scrollY < scroll);
    }

    @Test
    public void f_bossEntersFillsItsBarAndItsEndShowsTheResult() throws Exception {
        newGame(1);
        Scene.scrollY = 58;
        frames(2);
        // Reaching row 58 starts the boss entrance and bonusActive; the boss bar is full at 100
        // once bonusActive ends.
        assertTrue(Actor.bossEntering);
        assertTrue(GameCanvas.bonusActive);
        for (int i = 0; i < 100 && GameCanvas.bonusActive; i++) {
            frames(1);
        }
        assertEquals(100, get("bossBarFill"));
        int total = clearStage();
        assertEquals(19, GameCanvas.previousScreenId);
        assertEquals(Actor.bombCount * 100, GameCanvas.stats[2]);
        // Each remaining bomb is worth 100 and each hp point 5, so 100 hp gives stats[3] = 500.
        // Both sums are added to the total read as the result opened.
        assertEquals(Actor.player.hp * 5, GameCanvas.stats[3]);
        assertEquals(total + GameCanvas.stats[2] + GameCanvas.stats[3], GameCanvas.totalScore);
        assertTrue(((int[]) get("scores"))[1] > 0);
        press(FIRE);
        assertEquals(11, GameCanvas.screenId);
        // FIRE on the result loads the next stage, index 2.
        assertEquals(2, get("stageIndex"));
    }

    @Test
    public void g_theSixthStageEndsWithTheFinalInterludeAndUnlocksThePlane() throws Exception {
        newGame(5);
        clearStage();
        press(FIRE);
        assertEquals(20, GameCanvas.screenId);
        // Stage index 5 is the last; its result leads to screen 20 with webStage 3, and the save
        // must finish before the interlude is skipped.
        assertEquals(3, get("webStage"));
        awaitSaveEnded();
        press(SOFT_RIGHT);
        until(6, 60);
        until(3, 30);
        // The second byte of save record 1 turns to 1, which the test name ties to the plane
        // unlock.
        await(() -> RecordStore.openRecordStore("SKY.sav", false).getRecord(1)[1] == 1);
    }

    @Test
    public void h_losingLivesEndsInGameOverAndRetryGivesThreeLives() throws Exception {
        newGame(1);
        Actor.player.hp = 0;
        frames(1);
        assertEquals(2, Actor.lives);
        assertEquals(100, Actor.player.hp);
        GameCanvas.totalScore = 777;
        set("finalScore", 500);
        Actor.lives = 1;
        Actor.player.hp = 0;
        frames(1);
        // The revive is offered first; declining it leads to the game over.
        assertEquals(23, GameCanvas.screenId);
        press(SOFT_RIGHT);
        assertEquals(15, GameCanvas.screenId);
        assertEquals(12, GameCanvas.previousScreenId);
        for (int i = 0; i < 20 && GameCanvas.screenId == 15; i++) {
            press(SOFT_LEFT);
        }
        assertEquals(11, GameCanvas.screenId);
        assertEquals(3, Actor.lives);
        // Retrying restores 3 lives and resets totalScore from finalScore, 500, not the 777 it
        // held before.
        assertEquals(500, GameCanvas.totalScore);
    }

    @Test
    public void i_pauseMenuResumesOpensSettingsAndQuits() throws Exception {
        newGame(1);
        GameCanvas.musicOn = true;
        press(SOFT_LEFT);
        frames(3);
        assertEquals(16, GameCanvas.screenId);
        Player stopped = GameCanvas.bgmPlayer;
        press(FIRE);
        assertEquals(12, GameCanvas.screenId);
        // Resuming closes the paused player and starts a new one.
        assertEquals(Player.CLOSED, stopped.getState());
        assertEquals(Player.STARTED, GameCanvas.bgmPlayer.getState());
        GameCanvas.musicOn = false;
        press(SOFT_LEFT);
        frames(3);
        press(DOWN);
        press(FIRE);
        assertEquals(29, GameCanvas.screenId);
        press(SOFT_RIGHT);
        frames(3);
        assertEquals(16, GameCanvas.screenId);
        press(UP);
        press(FIRE);
        assertEquals(17, GameCanvas.screenId);
        frames(3);
        press(FIRE);
        assertEquals(6, GameCanvas.screenId);
        newGame(1);
        canvas.hideNotify();
        // Hiding the canvas during play opens screen 16, the pause screen this test reaches with
        // SOFT_LEFT.
        assertEquals(16, GameCanvas.screenId);
    }

    @Test
    public void j_touchMovesThePlaneAndDropsTheBomb() throws Exception {
        newGame(1);
        int x = Actor.player.posX;
        tap(200, 250);
        // Each tap moves the plane 4 pixels toward the tapped point: right for a tap at x 200, up
        // for one at y 100.
        assertEquals(x + (4 << 8), Actor.player.posX);
        int y = Actor.player.posY;
        tap(124, 100);
        assertEquals(y - (4 << 8), Actor.player.posY);
        Actor.bombCharge = 100;
        int bombs = Actor.bombCount;
        // A tap at (220, 30) uses a bomb, and one at (10, 310) opens screen 16.
        tap(220, 30);
        assertEquals(bombs - 1, Actor.bombCount);
        assertTrue(Actor.strongShake);
        tap(10, 310);
        assertEquals(16, GameCanvas.screenId);
    }
}
