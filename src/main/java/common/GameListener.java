/*
 * Holds constants the implementing classes share: a small plain system font for measuring text,
 * and an outline offset of zero.
 */
package common;

import javax.microedition.lcdui.Font;

/**
 * Shared by the canvas and its helpers: the font that text widths are measured with, and the
 * extra y offset for baseline-centred outlined text.
 */
public interface GameListener {

    Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    int baselineOffset = 0;
}
