/*
 * Reads one sheet's frame table from a data stream and draws single frames by index onto the
 * canvas's graphics. load must have run and images must be set before drawFrame is called.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A frame table over the images of one sheet. The data file holds a short frame count, then per
 * frame: the image index (a byte), the region in that image as x, y, width and height, and the
 * anchor inside the region (shorts). A frame is drawn with its anchor on the given point.
 */
public class SpriteSheet {

    public Image[] images;

    private short[] frames;

    public void load(DataInputStream in) throws IOException {
        // Seven shorts per frame: image index, x, y, width, height, anchor x and anchor y.
        frames = new short[in.readShort() * 7];
        for (int i = 0; i < frames.length; i += 7) {
            frames[i] = in.readByte();
            for (int j = 1; j < 7; j++) {
                frames[i + j] = in.readShort();
            }
        }
    }

    /**
     * Draws frame on GameCanvas.screenGraphics; flipX mirrors it left to right and flipY top to
     * bottom, each about its anchor.
     */
    public void drawFrame(int unusedFirst, int frame, int x, int y, boolean flipX, boolean flipY, int unusedLast) {
        int f = frame * 7;
        int w = frames[f + 3];
        int h = frames[f + 4];
        // A flip measures the anchor from the other edge; e.g. width 20 with anchor x 5 at x 100
        // draws from 95, or from 85 when mirrored.
        int left = x - (flipX ? w - frames[f + 5] : frames[f + 5]);
        int top = y - (flipY ? h - frames[f + 6] : frames[f + 6]);
        // Both flags together give TRANS_ROT180, which is the same as both mirrors at once.
        int transform = (flipX ? Sprite.TRANS_MIRROR : 0) | (flipY ? Sprite.TRANS_MIRROR_ROT180 : 0);
        GameCanvas.screenGraphics.drawRegion(images[frames[f]], frames[f + 1], frames[f + 2], w, h, transform, left,
                top, Graphics.TOP | Graphics.LEFT);
    }
}
