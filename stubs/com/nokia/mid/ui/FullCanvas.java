// Stand-in for the Nokia UI API's FullCanvas (not served on Maven Central): a Canvas that goes
// full screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws on addCommand; this stub allows it.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
