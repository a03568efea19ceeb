/*
 * Runs every pooled object each frame. update dispatches on type to the player, shot, item, enemy
 * and boss logic, which moves the actor in fixed point, tests it against others with touches and
 * gives its slot back with release. The static fields carry the play state that the canvas,
 * StageManager's bullets and the revive all read or change. Actors come from GameCanvas's pool
 * through create or activate and end through explode or release. The boss's end and the loss of
 * the player's last life switch the screen.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.util.SmsPurchase;

import scene.Scene;

/**
 * One pooled object on screen. type is the sprite sheet it draws with: 0 and 7 the two planes, 1
 * the player's shots, 4 explosions, 5 items, 8 and 9 the bomb, 6 the help screen's sprite, 10 the
 * stage's dialog trigger (not drawn), 11 to 30 enemies, the odd types 31 to 41 the bosses (each
 * firing with the sheet after its own) and 44, 45 stage things. Positions are screen pixels with 8
 * fraction bits. The static part is the play state: the player, the boss, lives, power, bombs and
 * the shakes.
 */
public class Actor {

    /**
     * An item's kind picks its first frame and frame count: the two medals, power and a bomb.
     */
    private static final int[] ITEM_FRAMES = {10, 15, 1, 4};

    /**
     * The number of frames in each kind's cycle; e.g. kind 1 cycles through frames 15 to 19.
     */
    private static final int[] ITEM_COUNTS = {5, 5, 3, 3};

    /**
     * The flying plane, built in updateStageEnd; bullets, enemies and items test against it, and
     * null means there is none yet.
     */
    public static Actor player;

    /**
     * Set by onSpawn; the boss's explode clears it and ends the stage.
     */
    public static Actor boss;

    /**
     * True while the boss flies in; it cannot be hit until it has arrived.
     */
    public static boolean bossEntering;

    /**
     * Counted down when the player's hp runs out; when it reaches 0 the revive or the game over
     * follows.
     */
    public static int lives;

    /**
     * 0 flies sheet 0 with bomb sheet 8; 1 flies sheet 7 with bomb sheet 9.
     */
    public static int planeType;

    /**
     * The player's shot power, 0 to 4.
     */
    public static int mode;

    /**
     * The player's state: 4 while flying, 6 once the last life is lost and the revive is offered.
     */
    public static int phase;

    /**
     * Set by the revive; the player's next update gives back one life.
     */
    public static boolean restored;

    /**
     * Bombs left; -1 means unlimited.
     */
    public static int bombCount = 3;

    /**
     * Frames since the last bomb, capped at 101; a bomb needs more than 90.
     */
    public static int bombCharge;

    /**
     * Set by a bomb; while it is true the whole screen destroys and the bomb sprite stays, so
     * clearing it ends the bomb.
     */
    public static boolean strongShake;

    /**
     * Set whenever the player takes damage that counts.
     */
    public static boolean weakShake;

    public static int weaponStage;

    /**
     * The frame of the player's shots.
     */
    public static int weaponAnim = 21;

    public static int usedCharges;

    /**
     * How far the plane has risen on screen 18, in pixels above the bottom edge.
     */
    public static int startY;

    /**
     * Added to startY each entry frame and then raised by one, so the entry speeds up.
     */
    public static int startSpeed;

    /**
     * The player's 20 by 20 box in screen pixels as left, top, right, bottom, rebuilt on each play
     * frame.
     */
    public static int[] playerRect = new int[4];

    /**
     * A column 16 pixels wide from the top of the screen down to the plane.
     */
    public static int[] shotRect = new int[4];

    /**
     * The wingmen's area, or all zeros while they are hidden.
     */
    public static int[] wingRect = new int[4];

    /**
     * The pool slot held, or -1 when free.
     */
    public int slot = -1;

    /**
     * The stage record this actor came from; create passes -1.
     */
    public int recordIndex;

    public Actor attached;

    public int type;

    /**
     * Screen x with 8 fraction bits; posY is stored the same way.
     */
    public int posX;

    public int posY;

    /**
     * 0 for stage things and 1 for other record actors, or whatever create is given; -1 when free.
     */
    public int layer = -1;

    /**
     * Frames updated since activation; animation and firing intervals key off it.
     */
    public int timer;

    public int appearTime;

    public boolean hidden;

    /**
     * True only for record enemies 11 to 30, so never for bosses.
     */
    public boolean destructible;

    /**
     * Shots take one point each; explode scores ten times maxHp.
     */
    public int hp;

    public int maxHp;

    /**
     * For the player: itself at index 0, then its two wingmen.
     */
    public Actor[] children;

    private int frame;

    /**
     * The boss's side step per frame, flipped at the edges.
     */
    private int speedX;

    /**
     * From the record: an enemy's path, an item's kind, a dialog's first line.
     */
    private int param;

    /**
     * From the record: a dialog's last line.
     */
    private int param2;

    private boolean flipX;

    private boolean flipY;

    /**
     * Spawns a record-less actor through the pool; null when the pool is full. hp -1 leaves it
     * out of every hit.
     */
    public static Actor create(int type, int anim, int recordIndex, int posX, int posY, int hp, int layer, int value,
            boolean flipX, boolean flipY) {
        // Every call in this class passes recordIndex -1, so the fields come only from these
        // arguments.
        Actor actor = GameCanvas.spawnActor(recordIndex, false);
        if (actor != null) {
            actor.type = type;
            actor.frame = anim;
            actor.posX = posX;
            actor.posY = posY;
            actor.hp = actor.maxHp = hp;
            actor.layer = layer;
            actor.param = value;
            actor.flipX = flipX;
            actor.flipY = flipY;
        }
        return actor;
    }

    /**
     * e.g. clearBits(3, 7) gives 4.
     */
    public static int clearBits(int bits, int value) {
        return value & ~bits;
    }

    /**
     * Takes the pool slot. A stage record gives type, hit points, its two parameters and its box
     * (stage coordinates), the actor starting at the box's centre less Scene.scrollY. Record
     * layout: length, type, flags, hp, param, param2, then left, top, right, bottom.
     */
    boolean activate(int slot, int recordIndex) {
        // Clears whatever the slot's last user left behind before the new role is set.
        reset();
        this.slot = slot;
        this.recordIndex = recordIndex;
        if (recordIndex >= 0) {
            byte[] data = GameCanvas.stageBytes;
            int pos = GameCanvas.actorRecords[recordIndex];
            // Offsets 2, 8, 10 and 12 hold type, hp, param and param2; the flags are not read
            // here.
            type = GameCanvas.readBigEndian(data, pos + 2, 2);
            hp = maxHp = GameCanvas.readBigEndian(data, pos + 8, 2);
            param = GameCanvas.readBigEndian(data, pos + 10, 2);
            param2 = GameCanvas.readBigEndian(data, pos + 12, 2);
            // The casts make the 16-bit coordinates signed, so a box left of or above the stage
            // origin keeps its negative values.
            int left = (short) GameCanvas.readBigEndian(data, pos + 14, 2);
            int top = (short) GameCanvas.readBigEndian(data, pos + 16, 2);
            // + binds before <<, so this is (left + right) << 7, the centre times 256; e.g. left
            // 100 and right 140 give 120 << 8.
            posX = left + (short) GameCanvas.readBigEndian(data, pos + 18, 2) << 7;
            // (top + bottom) >> 1 is the box's centre in the stage, and subtracting scrollY puts
            // it on screen; e.g. top 100 and bottom 140 with scrollY 1280 give -1160, far above
            // the view.
            posY = (top + (short) GameCanvas.readBigEndian(data, pos + 20, 2) >> 1) - Scene.scrollY << 8;
            layer = type == 44 || type == 45 ? 0 : 1;
            destructible = type >= 11 && type <= 30;
        }
        return true;
    }

    /**
     * A record's dialog opens on spawn; a record's boss starts its entry and the bar fill.
     */
    void onSpawn() {
        if (type == 10) {
            GameCanvas.selectedItem = param;
            GameCanvas.lastItem = param2;
            GameCanvas.dialogOpen = true;
            GameCanvas.skipText = false;
        } else if (type >= 31 && type <= 41) {
            // A record's boss becomes the single boss that the shots, the bullets and the stage
            // end refer to.
            boss = this;
            bossEntering = true;
            GameCanvas.bonusActive = true;
        }
    }

    /**
     * Only an actor that holds a slot can give it back.
     */
    boolean canRelease() {
        return slot >= 0;
    }

    void reset() {
        // release calls this only after the pool has taken the slot back.
        slot = -1;
        type = -1;
        layer = -1;
        timer = 0;
        appearTime = 0;
        hidden = false;
        destructible = false;
        hp = maxHp = 0;
        children = null;
        frame = 0;
        speedX = 0;
        param = param2 = 0;
        flipX = flipY = false;
    }

    public void setAnimation(int frame) {
        this.frame = frame;
    }

    public void setWeapon(int frame) {
        weaponAnim = frame;
    }

    void draw() {
        draw(GameCanvas.screenGraphics);
    }

    void draw(Graphics g) {
        // Shifting posX and posY right by 8 drops the fraction bits, giving the frame's anchor
        // point in pixels.
        GameCanvas.sprites[type].drawFrame(0, frame, posX >> 8, posY >> 8, flipX, flipY, 0);
    }

    void update() {
        // timer rises before any branch, so the first update sees 1.
        timer++;
        switch (type) {
            case 0:
            case 7:
                updatePlayer();
                break;
            case 1:
                updateShot();
                break;
            case 4:
                // An explosion shows frames 1 to 7, one per update, and is gone on the eighth.
                if ((frame = timer) > 7) {
                    release();
                }
                break;
            case 5:
                // e.g. a power item (kind 2) cycles through frames 1, 2 and 3.
                frame = ITEM_FRAMES[param] + timer % ITEM_COUNTS[param];
                posY += 1 << 8;
                // Items are picked up only during play (screen 12), within 20 pixels on both axes,
                // and they leave once they fall below 340.
                if (GameCanvas.screenId == 12 && touches(player, 20)) {
                    explode();
                } else if (posY > 340 << 8) {
                    release();
                }
                break;
            case 8:
            case 9:
                // The bomb lasts exactly as long as strongShake does.
                frame = timer % 4;
                if (!strongShake) {
                    release();
                }
                break;
            case 10:
                if (!GameCanvas.dialogOpen) {
                    release();
                }
                break;
            case 44:
            case 45:
                frame = timer % 2;
                // Stage things fall 2 pixels a frame and are gone past 360.
                if ((posY += 2 << 8) > 360 << 8) {
                    release();
                }
                break;
            default:
                // Bosses are matched first, because their types would also pass the enemy test
                // below.
                if (type >= 31 && type <= 41) {
                    updateBoss();
                } else if (type >= 11) {
                    updateEnemy();
                }
                break;
        }
    }

    private void updatePlayer() {
        // Sheet 0 cycles frames 17 to 21 and sheet 7 frames 1 to 5, even outside play, so the
        // plane animates during its entry and exit.
        frame = type == 0 ? 17 + timer % 5 : 1 + timer % 5;
        if (GameCanvas.screenId != 12) {
            return;
        }
        // The revive's life comes back on the first play update after it, before anything else is
        // checked.
        if (restored) {
            restored = false;
            lives++;
        }
        // Back in play with the last life lost and no revive: the game is over.
        if (phase != 4) {
            GameCanvas.setScene(15);
            return;
        }
        // One step is 4 pixels. Each direction reacts to three key bits, and a bit shared by two
        // directions moves the plane on both axes.
        int step = 4 << 8;
        if (GameCanvas.justPressed(1 | 32 | 128)) {
            posY -= step;
        }
        if (GameCanvas.justPressed(2 | 2048 | 8192)) {
            posY += step;
        }
        if (GameCanvas.justPressed(4 | 32 | 2048)) {
            posX -= step;
        }
        if (GameCanvas.justPressed(8 | 128 | 8192)) {
            posX += step;
        }
        // Keeps the plane's centre between x 12 and 228 and between y 20 and 300.
        posX = Math.max(12 << 8, Math.min(228 << 8, posX));
        posY = Math.max(20 << 8, Math.min(300 << 8, posY));
        int x = posX >> 8;
        int y = posY >> 8;
        setRect(playerRect, x - 10, y - 10, x + 10, y + 10);
        setRect(shotRect, x - 8, 0, x + 8, y);
        // Power 0 fires one shot, 1 and 2 fire two, 3 and 4 three.
        if (timer % 4 == 0) {
            int shots = 1 + (mode + 1) / 2;
            for (int i = 0; i < shots; i++) {
                // Shots sit 10 pixels apart around the plane: with three shots the offsets are
                // -10, 0 and 10, with two they are -5 and 5.
                create(1, weaponAnim, -1, posX + (i * 10 - (shots - 1) * 5 << 8), posY - (12 << 8), -1, 1, -1, false,
                        false);
            }
        }
        // Full power brings the two wingmen, who fire beside the plane.
        for (int i = 1; i < children.length; i++) {
            // Index 0 is the player itself, so the loop starts at 1; wing 1 sits 30 pixels left
            // and wing 2 30 pixels right, both 12 pixels lower.
            Actor wing = children[i];
            wing.hidden = mode < 4;
            wing.posX = posX + (i == 1 ? -30 << 8 : 30 << 8);
            wing.posY = posY + (12 << 8);
            wing.frame = frame;
            // Wingmen fire every 8 frames, half as often as the plane.
            if (!wing.hidden && timer % 8 == 0) {
                create(1, weaponAnim, -1, wing.posX, wing.posY - (12 << 8), -1, 1, -1, false, false);
            }
        }
        if (mode < 4) {
            setRect(wingRect, 0, 0, 0, 0);
        } else {
            setRect(wingRect, x - 40, y, x + 40, y + 24);
        }
        if (bombCharge <= 100) {
            bombCharge++;
        }
        // A bomb needs the key held, a charge over 90 and a bomb left; -1 is never counted down,
        // so unlimited bombs stay unlimited.
        if (GameCanvas.isHeld(16) && bombCharge > 90 && bombCount != 0) {
            if (bombCount > 0) {
                bombCount--;
            }
            bombCharge = 0;
            strongShake = true;
            create(8 + planeType, 0, -1, 120 << 8, 160 << 8, -1, 4, -1, false, false);
        }
        // While the bomb's strong shake lasts, the whole screen is the area that destroys.
        if (strongShake) {
            setRect(GameCanvas.inputRect, 0, 0, 240, 320);
        } else {
            setRect(GameCanvas.inputRect, 0, 0, 0, 0);
        }
        // Every lost life leaves an explosion and empties the bullets. With a life left, hp is
        // refilled; on the last life the revive screen follows when trySend returns true, and
        // otherwise the game ends.
        if (hp <= 0) {
            create(4, 0, -1, posX, posY, -1, 3, -1, false, false);
            StageManager.clearBullets();
            if (--lives > 0) {
                hp = maxHp;
            } else if (SmsPurchase.trySend((byte) 4)) {
                // The revive is offered before the game over.
                phase = 6;
                GameCanvas.setScene(23);
            } else {
                GameCanvas.setScene(15);
            }
        }
    }

    private void updateShot() {
        // Shots climb 10 pixels a frame and are gone once above -10.
        if ((posY -= 10 << 8) < -10 << 8) {
            release();
            return;
        }
        // Walks the canvas's live actor list; the first living enemy or boss in range loses one
        // hit point and the shot is spent, so a shot never hits twice.
        for (int i = GameCanvas.actorHead; i >= 0; i = GameCanvas.actorNext[i]) {
            Actor target = GameCanvas.actors[i];
            // A boss still flying in is skipped, and the boss's box reaches 36 pixels against 16
            // for enemies.
            if (target.type >= 11 && target.type <= 41 && target.hp > 0 && !(target == boss && bossEntering)
                    && touches(target, target == boss ? 36 : 16)) {
                target.hp--;
                release();
                return;
            }
        }
    }

    /**
     * Enemies fall through the view (param 1 weaving), fire at the player every 90 frames and
     * explode when shot down or when they ram the player.
     */
    private void updateEnemy() {
        frame = timer % 3;
        // 3 << 7 is 1.5 pixels a frame.
        posY += 3 << 7;
        if (param == 1) {
            // Weaving switches direction every 20 frames and moves 1 pixel a frame.
            posX += timer / 20 % 2 == 0 ? 1 << 8 : -1 << 8;
        }
        if (timer % 90 == 0 && player != null) {
            StageManager.fire(posX, posY, player.posX >> 8, player.posY >> 8, 2);
        }
        if (hp <= 0) {
            explode();
        } else if (touches(player, 18) && player.hit(20)) {
            explode();
        } else if (posY > 340 << 8) {
            release();
        }
    }

    /**
     * The boss flies in to y = 70, then moves side to side firing three bullets every 45 frames.
     * Its end ends the stage.
     */
    private void updateBoss() {
        frame = timer % 3;
        if (bossEntering) {
            // Flies in at 1 pixel a frame; at y 70 it can be hit and starts moving right.
            if ((posY += 1 << 8) >= 70 << 8) {
                bossEntering = false;
                speedX = 1 << 8;
            }
            return;
        }
        // Turns once past x 50 or 190; the crossing step is kept, so the boss turns one pixel
        // beyond the limit.
        if ((posX += speedX) < 50 << 8 || posX > 190 << 8) {
            speedX = -speedX;
        }
        if (timer % 45 == 0 && player != null) {
            for (int i = -1; i <= 1; i++) {
                // Three aims 40 pixels apart across the player, each bullet drawn with the sheet
                // after the boss's own.
                StageManager.fire(posX, posY, (player.posX >> 8) + i * 40, player.posY >> 8, type + 1);
            }
        }
        if (hp <= 0) {
            explode();
        }
    }

    /**
     * Costs the flying player damage hp during play; false when it does not count.
     */
    boolean hit(int damage) {
        // Outside play, or in phase 6, the damage is ignored and the caller carries on.
        if (phase != 4 || GameCanvas.screenId != 12) {
            return false;
        }
        hp -= damage;
        weakShake = true;
        return true;
    }

    /**
     * An item is picked up: a medal counts for the result screen, power raises the shot, a bomb
     * adds one. Anything else bursts into an explosion and scores ten points per hit point. Either
     * way a score popup shows and the actor is gone; the boss's end ends the stage.
     */
    void explode() {
        if (type == 5) {
            // Power stops rising at 4, and with unlimited bombs (-1) a bomb item adds nothing.
            if (param == 0) {
                GameCanvas.stats[0] += 100;
                popup(100);
            } else if (param == 1) {
                GameCanvas.stats[1] += 50;
                popup(50);
            } else if (param == 2 && mode < 4) {
                mode++;
            } else if (param == 3 && bombCount >= 0) {
                bombCount++;
            }
        } else {
            // e.g. an enemy with maxHp 5 puts 50 into the popup, the total score and the bonus.
            create(4, 0, -1, posX, posY, -1, 3, -1, false, false);
            popup(maxHp * 10);
            GameCanvas.bonusScore += maxHp * 10;
            GameCanvas.playSound(2);
            if (this == boss) {
                boss = null;
                GameCanvas.setScene(19);
            }
        }
        release();
    }

    /**
     * Screen 18 brings the player in from below the screen, then play begins. Screen 19 flies it
     * off the top, then the result shows.
     */
    public static void updateStageEnd() {
        if (GameCanvas.screenId == 18) {
            if (player == null) {
                // Built on the first entry frame: the player at the bottom edge with 100 hp, plus
                // two wingmen made with new instead of through the pool, so they hold no slot and
                // start hidden.
                int type = planeType == 0 ? 0 : 7;
                player = create(type, 0, -1, 120 << 8, 340 << 8, 100, 2, -1, false, false);
                player.children = new Actor[]{player, new Actor(), new Actor()};
                for (int i = 1; i < 3; i++) {
                    player.children[i].type = type;
                    player.children[i].hidden = true;
                }
                phase = 4;
            }
            // From startY 0 and startSpeed 0 the rise goes 0, 1, 3, 6, 10 and so on, reaching 78
            // and starting play on the 13th frame. - binds before <<, so posY is (320 - startY) <<
            // 8.
            startY += startSpeed++;
            player.posY = 320 - startY << 8;
            if (startY >= 70) {
                GameCanvas.setScene(12);
            }
        } else if ((player.posY -= 8 << 8) < -40 << 8) {
            GameCanvas.setScene(15);
        }
    }

    private void popup(int score) {
        // Takes the first free popup slot (value 0); with every slot busy no popup shows, but the
        // total still rises.
        for (int i = 0; i < GameCanvas.bonusValues.length; i++) {
            if (GameCanvas.bonusValues[i] == 0) {
                GameCanvas.bonusValues[i] = score;
                // popupPos holds x and y pairs at 2i and 2i + 1.
                GameCanvas.popupPos[i << 1] = posX >> 8;
                GameCanvas.popupPos[(i << 1) + 1] = posY >> 8;
                break;
            }
        }
        GameCanvas.totalScore += score;
    }

    private boolean touches(Actor other, int range) {
        // A square test: the distance on both axes must be under range pixels, and a null other
        // never touches.
        return other != null && Math.abs(other.posX - posX) < range << 8 && Math.abs(other.posY - posY) < range << 8;
    }

    private void release() {
        // reset runs only when the pool gave the slot back; otherwise the actor is left as it was.
        if (GameCanvas.releaseActor(slot) != null) {
            reset();
        }
    }

    private static void setRect(int[] rect, int left, int top, int right, int bottom) {
        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
    }
}
