/*
 * Moves one cloud down the screen at a fixed speed and draws it each frame, reporting when it has
 * passed the bottom so the caller can drop it.
 */
package scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One cloud passing over the scene, falling a few pixels a frame.
 */
public class Cloud {

    private Image image;

    private int x;

    private int y;

    private int speed;

    public Cloud(Image image, int x, int speed) {
        this.image = image;
        this.x = x;
        // The cloud starts with its bottom edge at the top of the screen, so it slides in from
        // above.
        this.y = -image.getHeight();
        this.speed = speed;
    }

    /**
     * Moves and draws the cloud at its own position (the caller passes -1 for both x and y);
     * returns true once its top is past bottom.
     */
    public boolean update(Graphics g, int x, int y, int bottom) {
        this.y += speed;
        // The full-screen clip keeps narrower clips from earlier drawing from cutting the cloud.
        g.setClip(0, 0, 240, 320);
        g.drawImage(image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        return this.y > bottom;
    }
}
