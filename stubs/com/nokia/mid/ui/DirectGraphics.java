/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which is not
 * served: only the members that the game calls.
 */
package com.nokia.mid.ui;

/**
 * Draws raw pixel arrays onto a Graphics.
 */
public interface DirectGraphics {

    /** 16-bit pixels holding 12-bit colour as 0x0RGB. */
    int TYPE_USHORT_444_RGB = 444;

    /**
     * Draw a width x height rectangle of pixels at (x, y).
     * @param pixels the pixel array, in the given format
     * @param transparency whether the format's alpha bits are used
     * @param offset index of the first pixel
     * @param scanlength pixels from one row to the next
     * @param manipulation flip or rotation, 0 for none
     * @param format the pixel format
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}
