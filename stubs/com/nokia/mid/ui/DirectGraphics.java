// Stand-in for the Nokia UI API's DirectGraphics (not served on Maven Central): fills a polygon
// with an ARGB colour, alpha blended through MIDP's drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Fills the polygon row by row: a pixel is inside when a ray to its right crosses an odd
     * number of edges. Each row within the clip is drawn with drawRGB and processAlpha set.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        // MIDP's drawRGB here does not clip, so the polygon's box is cut to the clip first.
        minX = Math.max(minX, graphics.getClipX());
        minY = Math.max(minY, graphics.getClipY());
        maxX = Math.min(maxX, graphics.getClipX() + graphics.getClipWidth());
        maxY = Math.min(maxY, graphics.getClipY() + graphics.getClipHeight());
        if (maxX <= minX || maxY <= minY) {
            return;
        }
        int[] row = new int[maxX - minX];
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
                row[x - minX] = inside ? argbColor : 0;
            }
            graphics.drawRGB(row, 0, row.length, minX, y, row.length, 1, true);
        }
    }
}
