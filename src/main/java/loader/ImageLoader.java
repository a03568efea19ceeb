/*
 * Builds a one-element image array from the PNG resource named by base; createImage throws
 * IOException when the resource cannot be read.
 */
package loader;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the images of a sprite sheet. Each sheet has one image, base + ".png".
 */
public class ImageLoader {

    public Image[] loadImages(String base, int mode, boolean mirrored, int flags) throws IOException {
        return new Image[]{Image.createImage(base + ".png")};
    }
}
