/*
 * Stand-in for Nokia UI com.nokia.mid.ui.DirectUtils: gives a DirectGraphics that draws through
 * the MIDP Graphics (translucent polygons by an even-odd scanline fill drawn with drawRGB).
 */
package com.nokia.mid.ui;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a Graphics so that fillPolygon covers the rows from the lowest to the highest vertex,
 * clipped vertically. For each row it finds where the edges cross the row's centre, sorts those
 * crossings, and draws each even-odd pair with drawRGB, alpha included.
 */
public class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        if (g == null) throw new NullPointerException();
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) { this.g = g; }

        public void setARGBColor(int argbColor) { g.setColor(argbColor & 0xFFFFFF); }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            if (nPoints < 3) return;
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                minY = Math.min(minY, yPoints[i] + yOffset);
                maxY = Math.max(maxY, yPoints[i] + yOffset);
            }
            int clipTop = g.getClipY(), clipBottom = clipTop + g.getClipHeight();
            minY = Math.max(minY, clipTop);
            maxY = Math.min(maxY, clipBottom);
            int[] xs = new int[nPoints];
            int[] row = new int[0];
            for (int y = minY; y < maxY; y++) {
                double cy = y + 0.5;
                int n = 0;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double y0 = yPoints[j] + yOffset, y1 = yPoints[i] + yOffset;
                    if ((y0 <= cy) != (y1 <= cy)) {
                        double x0 = xPoints[j] + xOffset, x1 = xPoints[i] + xOffset;
                        xs[n++] = (int) Math.round(x0 + (cy - y0) * (x1 - x0) / (y1 - y0));
                    }
                }
                Arrays.sort(xs, 0, n);
                for (int k = 0; k + 1 < n; k += 2) {
                    int w = xs[k + 1] - xs[k];
                    if (w <= 0) continue;
                    if (row.length < w) {
                        row = new int[w];
                        Arrays.fill(row, argbColor);
                    }
                    g.drawRGB(row, 0, w, xs[k], y, w, 1, true);
                }
            }
        }
    }
}
