/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which is not
 * served: only the members that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gives a DirectGraphics for a Graphics.
 */
public class DirectUtils {

    /**
     * A DirectGraphics that draws on g, placed and clipped as g is.
     * Only 0x0RGB pixels, unmanipulated, as the game draws them.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // This stub ignores transparency, manipulation and format, which Nokia's drawPixels
            // applies.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                int pixel;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        pixel = pixels[offset + row * scanlength + col];
                        // each 4-bit channel widened to 8 bits
                        rgb[row * width + col] = ((pixel & 0xf00) * 0x1100)
                                | ((pixel & 0xf0) * 0x110) | ((pixel & 0xf) * 0x11);
                    }
                }
                // drawRGB shows nothing on MicroEmulator's screen, an image does
                g.drawImage(Image.createRGBImage(rgb, width, height, false), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
