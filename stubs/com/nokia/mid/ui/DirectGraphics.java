package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI drawing extension, which no registry serves: the calls the
 * game makes. DirectUtils hands out the implementation.
 */
public interface DirectGraphics {

    /** Manipulation that mirrors left-right. */
    int FLIP_HORIZONTAL = 8192;
    /** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;
    /** 16-bit pixels, 4 bits each of red, green and blue; always opaque. */
    int TYPE_USHORT_444_RGB = 444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);

    void setARGBColor(int argbColor);
}
