/*
 * Keeps the enemy bullets in parallel arrays indexed by slot and moves, tests and draws them once
 * a frame. Enemies and bosses add bullets through fire, and a lost life empties the pool. init
 * must run first because it allocates the arrays; reset empties them again between stages. update
 * also starts the clouds in Scene.effects.
 */
package game;

import app.util.GraphicsUtil;

import scene.Cloud;
import scene.Scene;

/**
 * The enemy bullets, a fixed pool that hits the player, and the clouds that it sends over the
 * scene. Bullet positions and speeds are screen pixels with 8 fraction bits.
 */
public class StageManager {

    private static int[] bulletX;

    private static int[] bulletY;

    private static int[] bulletDX;

    private static int[] bulletDY;

    /**
     * The sheet each bullet draws with; -1 marks a free slot.
     */
    private static int[] bulletSheet;

    private static int cloudTimer;

    public static void init() {
        // 64 slots, and all five arrays share each index.
        bulletX = new int[64];
        bulletY = new int[64];
        bulletDX = new int[64];
        bulletDY = new int[64];
        bulletSheet = new int[64];
        clearBullets();
    }

    public static void reset() {
        clearBullets();
        cloudTimer = 0;
    }

    public static void clearBullets() {
        for (int i = 0; i < bulletSheet.length; i++) {
            bulletSheet[i] = -1;
        }
    }

    /**
     * Fires a bullet from x, y towards the screen point targetX, targetY at 3 px per frame; it is
     * dropped when the pool is full.
     */
    static void fire(int x, int y, int targetX, int targetY, int sheet) {
        // The aim takes the source and the target in whole pixels and returns a 3-pixel step in
        // fixed point.
        int[] dir = GraphicsUtil.normalizedVector(targetX - (x >> 8), targetY - (y >> 8), 3 << 8);
        for (int i = 0; i < bulletSheet.length; i++) {
            if (bulletSheet[i] < 0) {
                bulletX[i] = x;
                bulletY[i] = y;
                bulletDX[i] = dir[0];
                bulletDY[i] = dir[1];
                bulletSheet[i] = sheet;
                return;
            }
        }
    }

    /**
     * Moves the bullets; one that reaches the player costs it 10 hp and is gone, as is one that
     * leaves the screen. Every 90 frames a cloud starts over the scene.
     */
    public static void update() {
        Actor player = Actor.player;
        for (int i = 0; i < bulletSheet.length; i++) {
            if (bulletSheet[i] >= 0) {
                int x = (bulletX[i] += bulletDX[i]) >> 8;
                int y = (bulletY[i] += bulletDY[i]) >> 8;
                // An 8 by 10 pixel box around the player; a bullet whose hit does not count flies
                // on.
                if (player != null && Math.abs(x - (player.posX >> 8)) < 8 && Math.abs(y - (player.posY >> 8)) < 10
                        && player.hit(10)) {
                    bulletSheet[i] = -1;
                } else if (x < -10 || x > 250 || y < -10 || y > 330) {
                    bulletSheet[i] = -1;
                }
            }
        }
        // Runs only once the cloud image is loaded; the first free effects slot takes the cloud,
        // and a full array skips it.
        if (GameCanvas.cloudImages[0] != null && ++cloudTimer % 90 == 0) {
            for (int i = 0; i < Scene.effects.length; i++) {
                if (Scene.effects[i] == null) {
                    Scene.effects[i] = new Cloud(GameCanvas.cloudImages[0], GraphicsUtil.random(-40, 200),
                            GraphicsUtil.random(3, 6));
                    break;
                }
            }
        }
    }

    public static void draw() {
        // Resets the clip, which other drawing may have narrowed.
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < bulletSheet.length; i++) {
            if (bulletSheet[i] >= 0) {
                GameCanvas.sprites[bulletSheet[i]].drawFrame(0, 0, bulletX[i] >> 8, bulletY[i] >> 8, false, false, 0);
            }
        }
    }
}
