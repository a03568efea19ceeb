/*
 * Holds the scrolling view as static state. load puts the view at the bottom of the stage, update
 * climbs it each frame and draw paints the background at the current scroll. Actor.activate reads
 * scrollY to place record actors on screen. init must run before reset.
 */
package scene;

import javax.microedition.lcdui.Graphics;

/**
 * The stage's view. A stage is HEIGHT pixels tall; scrollY is the view's top in stage
 * coordinates. It starts at the bottom of the stage and climbs to 0, where the boss waits. The
 * background is the stage's plain colour with bands that scroll with the view. effects holds the
 * clouds drawn over the scene.
 */
public class Scene {

    private static final int HEIGHT = 1600;

    private static final int[] COLORS = {0x204a80, 0x2a6040, 0x705a30, 0x4a3070, 0x702838, 0x303848};

    public static int width;

    public static int scrollY;

    public static Cloud[] effects;

    private static int color;

    public static void init() {
        effects = new Cloud[4];
    }

    public static void reset() {
        scrollY = 0;
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
    }

    /**
     * Sets the stage up with the view at its bottom; returns the camera's start x, which centres
     * the stage on the screen.
     */
    public static int load(int[] layers, int stageIndex) {
        width = 240;
        // 1600 - 320 = 1280, the last full screen of the stage.
        scrollY = HEIGHT - 320;
        // The colour index wraps; e.g. stage 7 takes colour 1.
        color = COLORS[stageIndex % COLORS.length];
        return 240 - width >> 1;
    }

    /**
     * Moves the view up the stage by speed pixels, stopping at the top.
     */
    public static void update(int cameraX, int speed) {
        if ((scrollY -= speed) < 0) {
            scrollY = 0;
        }
    }

    public static void draw(Graphics g, int cameraX) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
        // Adds 16 to each channel; none of these colours carries into the next channel.
        g.setColor(color + 0x101010);
        // One band every 80 stage pixels, drawn where it stands in the view.
        for (int y = scrollY - scrollY % 80; y < scrollY + 320; y += 80) {
            g.fillRect(cameraX, y - scrollY, 240, 20);
        }
    }
}
