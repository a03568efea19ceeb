// Stand-in for the Nokia UI API's DirectGraphics (not served on Maven Central): fills a polygon
// with an ARGB colour, alpha blended over what is already drawn.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics is an interface with many more drawing and pixel methods; this stub is a
 * class that offers only fillPolygon.
 */
public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Fills the polygon: a pixel is inside when a ray to its right crosses an odd number of edges.
     * The polygon's box, cut to the clip, is drawn as one image with an alpha channel, so the
     * colour's alpha blends it over what is already drawn.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        minX = Math.max(minX, graphics.getClipX());
        minY = Math.max(minY, graphics.getClipY());
        maxX = Math.min(maxX, graphics.getClipX() + graphics.getClipWidth());
        maxY = Math.min(maxY, graphics.getClipY() + graphics.getClipHeight());
        if (maxX <= minX || maxY <= minY) {
            return;
        }
        int width = maxX - minX;
        int[] pixels = new int[width * (maxY - minY)];
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > y) != (yj > y) && x < (long) (xj - xi) * (y - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                pixels[(y - minY) * width + x - minX] = inside ? argbColor : 0;
            }
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, maxY - minY, true), minX, minY,
                Graphics.TOP | Graphics.LEFT);
    }
}
