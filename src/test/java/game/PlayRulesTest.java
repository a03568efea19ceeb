/*
 * Checks the rules under play one at a time, each from a fresh game on stage index 1 set up by
 * PlayTest.newGame. A test places actors with Actor.create, sets statics on Actor and GameCanvas,
 * runs frames and reads the score, stats and actor list. The order of tests does not matter,
 * because @Before starts a new game each time.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scene.Scene;

/**
 * The rules play rests on: the actor pool, records spawning as the view moves, hits, the player's
 * lives, the bomb and the result's sums.
 */
public class PlayRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @Before
    public void play() throws Exception {
        PlayTest.newGame(1);
    }

    @Test
    public void poolHandsOutTheNewestFirstAndReusesAReleasedSlot() {
        Actor first = Actor.create(44, 0, -1, 0, 0, -1, 0, -1, false, false);
        Actor second = Actor.create(44, 0, -1, 0, 0, -1, 0, -1, false, false);
        // Actor.create pushes the new actor at actorHead, and actorNext links it to the one
        // before.
        assertEquals(second.slot, GameCanvas.actorHead);
        assertEquals(first.slot, GameCanvas.actorNext[second.slot]);
        int slot = first.slot;
        assertSame(first, GameCanvas.releaseActor(slot));
        first.reset();
        // Releasing the same slot a second time returns null, and the freed slot is unlinked from
        // the list.
        assertNull(GameCanvas.releaseActor(slot));
        assertTrue(GameCanvas.actorNext[second.slot] != slot);
        // The freed slot is handed out next, with its Actor object reused.
        assertSame(first, Actor.create(44, 0, -1, 0, 0, -1, 0, -1, false, false));
    }

    @Test
    public void recordsSpawnOnceAsTheViewReachesTheirBox() {
        // The boss is the last record, and bit 0x800 of its flags marks it as spawned.
        int boss = GameCanvas.actorRecords.length - 1;
        frames(1);
        assertEquals(0, GameCanvas.actorFlags[boss] & 0x800);
        Scene.scrollY = 58;
        frames(1);
        assertEquals(0x800, GameCanvas.actorFlags[boss] & 0x800);
        Actor first = Actor.boss;
        assertEquals(35, first.type);
        // Positions are fixed point with 8 fraction bits: at scrollY 58 the boss starts at -(28 <<
        // 8), 30 rows above the view.
        assertEquals(58 - 30, -first.posY >> 8);
        Actor.boss = null;
        GameCanvas.releaseActor(first.slot);
        // The 0x800 bit stays set after the boss is released, so the record does not spawn it a
        // second time.
        frames(2);
        assertNull(Actor.boss);
    }

    @Test
    public void shotsWearEnemiesDownAndTheirEndScoresWithAPopup() {
        Actor enemy = Actor.create(19, 0, -1, Actor.player.posX, 60 << 8, 3, 1, 0, false, false);
        int score = GameCanvas.totalScore;
        int bonus = GameCanvas.bonusScore;
        // The enemy sits on the player's x, so the plane's shots reach it, and one hit takes
        // exactly 1 of its 3 hp.
        while (enemy.hp == 3) {
            frames(1);
        }
        assertEquals(2, enemy.hp);
        enemy.hp = 0;
        frames(1);
        // An enemy of type 19 ends worth 30: it adds 30 to the total, 30 to the bonus, and a popup
        // of 30 in bonusValues.
        assertEquals(score + 30, GameCanvas.totalScore);
        assertEquals(bonus + 30, GameCanvas.bonusScore);
        boolean popup = false;
        for (int i = 0; i < GameCanvas.bonusValues.length; i++) {
            popup |= GameCanvas.bonusValues[i] == 30;
        }
        assertTrue(popup);
    }

    @Test
    public void itemsCountMedalsRaisePowerAndAddBombs() {
        Actor.mode = 3;
        Actor.bombCount = 2;
        int[] before = {GameCanvas.stats[0], GameCanvas.stats[1]};
        for (int kind = 0; kind < 4; kind++) {
            // One item of each kind 0 to 3 is dropped on the plane and picked up in that frame.
            // Together they add 100 to stats[0] and 50 to stats[1], raise mode from 3 to 4 and
            // bombCount from 2 to 3.
            Actor.create(5, 0, -1, Actor.player.posX, Actor.player.posY, -1, 1, kind, false, false);
            frames(1);
        }
        assertEquals(before[0] + 100, GameCanvas.stats[0]);
        assertEquals(before[1] + 50, GameCanvas.stats[1]);
        assertEquals(4, Actor.mode);
        assertEquals(3, Actor.bombCount);
    }

    @Test
    public void aLostLifeRestoresHealthAndEnemiesThatRamThePlaneHurtIt() {
        Actor.player.hp = 0;
        frames(1);
        // A new game starts with 3 lives, so losing one leaves 2, and hp is refilled to maxHp.
        assertEquals(2, Actor.lives);
        assertEquals(Actor.player.maxHp, Actor.player.hp);
        Actor.create(15, 0, -1, Actor.player.posX, Actor.player.posY, 3, 1, 0, false, false);
        frames(1);
        // An enemy of type 15 that rams the plane costs it 20 hp.
        assertEquals(Actor.player.maxHp - 20, Actor.player.hp);
    }

    @Test
    public void theBombNeedsChargeAndABombAndDestroysEnemiesInView() {
        Actor.bombCount = 1;
        Actor.bombCharge = 50;
        // At a charge of 50 the key does nothing, so no bomb is used.
        press('0');
        assertFalse(Actor.strongShake);
        assertEquals(1, Actor.bombCount);
        Actor[] enemies = new Actor[3];
        for (int i = 0; i < 3; i++) {
            // The three enemies sit at x 40, 100 and 160 on row 100, and each is destructible so
            // the bomb can remove it.
            enemies[i] = Actor.create(11, 0, -1, (40 + i * 60) << 8, 100 << 8, 50, 1, 0, false, false);
            enemies[i].destructible = true;
        }
        GameCanvas.spawnCount = 0;
        Actor.bombCharge = 100;
        press('0');
        assertTrue(Actor.strongShake);
        assertEquals(0, Actor.bombCount);
        frames(8);
        int left = 0;
        for (int i = 0; i < 3; i++) {
            left += enemies[i].type == 11 ? 1 : 0;
        }
        assertTrue(left <= 1);
        Actor.bombCharge = 100;
        press('0');
        // With bombCount 0, a full charge does not fire the bomb.
        assertFalse(Actor.strongShake);
        Actor.bombCount = -1;
        press('0');
        // A bombCount of -1 is left as it is by the key.
        assertEquals(-1, Actor.bombCount);
    }

    @Test
    public void resultAddsBombHealthAndHardBonusesAndUnlocksTheNextStage() throws Exception {
        set("unlockedCount", 1);
        Actor.bombCount = 2;
        GameCanvas.selectedPage = 1;
        int total = PlayTest.clearStage();
        // Two bombs give stats[2] = 2 * 100 = 200, and selectedPage 1 gives the 1000 in stats[4].
        // stats[3] comes from the plane's hp.
        assertEquals(200, GameCanvas.stats[2]);
        assertEquals(1000, GameCanvas.stats[4]);
        assertEquals(total + 200 + GameCanvas.stats[3] + 1000, GameCanvas.totalScore);
        // Clearing stage index 1 opens index + 2 = 3 stages.
        assertEquals(3, get("unlockedCount"));
        // A stage played again after later ones are open leaves them open.
        set("unlockedCount", 5);
        frames(1);
        assertEquals(5, get("unlockedCount"));
        int[] scores = (int[]) get("scores");
        int stageTotal = GameCanvas.stats[0] + GameCanvas.stats[1] + 200 + GameCanvas.stats[3] + 1000;
        // The stage's row in scores is filled from all five stats plus bonusScore.
        assertEquals(stageTotal + GameCanvas.bonusScore, scores[7]);
    }
}
