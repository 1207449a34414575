/*
 * Stand-in for Nokia UI com.nokia.mid.ui.DirectGraphics: the members the game calls
 * (implemented by DirectUtils over an lcdui Graphics).
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Sets the colour of the following drawing; MIDP primitives draw it opaque. */
    void setARGBColor(int argbColor);

    /** Fills the polygon (points offset by xOffset, yOffset) in argbColor, alpha included. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
