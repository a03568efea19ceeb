// Stand-in for the Nokia UI API's DirectUtils (not served on Maven Central): hands out the
// DirectGraphics view of a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's class also offers createImage methods; this stub has none.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
