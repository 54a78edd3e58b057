package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI utilities, which no registry serves. Its DirectGraphics draws
 * for real through the MIDP Graphics it wraps: pixel arrays and translucent fills become RGB
 * images, so the host applies the clip and the alpha.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new Painter(graphics);
    }

    static class Painter implements DirectGraphics {

        private final Graphics graphics;

        Painter(Graphics graphics) {
            this.graphics = graphics;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int pixel = pixels[offset + row * scanlength + col] & 0xFFFF;
                    int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? pixel >> 12 : 15;
                    int target = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                    argb[row * width + target] = (alpha * 17) << 24 | ((pixel >> 8) & 15) * 17 << 16
                            | ((pixel >> 4) & 15) * 17 << 8 | (pixel & 15) * 17;
                }
            }
            graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argbColor);
        }

        /**
         * Fills the pixels whose centres lie inside the polygon (even-odd rule) with the colour,
         * blended over what is drawn by its alpha.
         */
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                int argbColor) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            int width = right - left + 1;
            int height = bottom - top + 1;
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                double py = top + row + 0.5;
                for (int col = 0; col < width; col++) {
                    double px = left + col + 0.5;
                    boolean inside = false;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                        int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                        if ((yi > py) != (yj > py)
                                && px < xi + (py - yi) * (xj - xi) / (double) (yj - yi)) {
                            inside = !inside;
                        }
                    }
                    if (inside) {
                        argb[row * width + col] = argbColor;
                    }
                }
            }
            graphics.drawImage(Image.createRGBImage(argb, width, height, true), left, top,
                    Graphics.TOP | Graphics.LEFT);
        }

        /**
         * MIDP's Graphics carries no alpha, so the colour is set as it shows over a black screen:
         * each channel scaled by the alpha.
         */
        public void setARGBColor(int argbColor) {
            int alpha = argbColor >>> 24;
            graphics.setColor(((argbColor >> 16) & 255) * alpha / 255,
                    ((argbColor >> 8) & 255) * alpha / 255, (argbColor & 255) * alpha / 255);
        }
    }
}
