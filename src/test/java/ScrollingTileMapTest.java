/*
 * Checks ScrollingTileMap pixel by pixel. The test is itself the DirectGraphics that paint draws
 * on, and it copies each pixel into a view-sized screen array. The palettes make each value name
 * its source: tile palette entry i is i, the solid colours are 70 to 72, and sprite colour i is
 * 0x800 plus i. After each view move, cell edit or sprite draw, assertScreen repaints and compares
 * every pixel with expected, which works out the pixel straight from the cells, the tiles and the
 * one sprite.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;

/**
 * The map's rules, read off the screen that paint draws: every pixel is
 * checked against the map cells, the tiles and the sprite it should show.
 */
public class ScrollingTileMapTest implements DirectGraphics {

    private static final int VIEW_WIDTH = 4 * 8; // buffer 48 x 40
    private static final int VIEW_HEIGHT = 3 * 8;
    private static final int MAP_COLS = 14;
    private static final int MAP_ROWS = 12;
    // Cell values: 0 to 2 solid, 3 and 4 images, then 3 and 4 mirrored
    private static final short[] CELLS = { 0, 1, 2, 3, 4, (short) 0x8003, (short) 0x8004 };
    // Width, height, hot spot, pixels (0 see-through)
    private static final byte[] SPRITE = {
        12, 10, 3, 2,
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        13, 0, 0, 14, 15, 16, 17, 18, 19, 20, 21, 22,
        23, 24, 25, 26, 27, 28, 29, 30, 31, 1, 2, 3,
        4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 0, 26,
        27, 28, 29, 30, 31, 1, 2, 3, 4, 5, 6, 7,
        8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
        1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23,
        2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24
    };
    // Transform code: axes swapped, flipped in x, flipped in y
    private static final int[][] TRANSFORMS = {
        { 0, 0, 0 }, { 1, 0, 1 }, { 0, 1, 1 }, { 1, 1, 0 },
        { 0, 1, 0 }, { 0, 0, 1 }, { 1, 0, 0 }, { 1, 1, 1 }
    };

    private ScrollingTileMap map;
    private short[] screen = new short[VIEW_WIDTH * VIEW_HEIGHT];
    private int spriteX;
    private int spriteY;
    private int spriteTransform = -1; // the one sprite on screen, -1 for none

    @Before
    public void makeMap() {
        byte[] tileA = new byte[64];
        byte[] tileB = new byte[64];
        short[] tilePalette = new short[80];
        short[] spritePalette = new short[32];
        for (int i = 0; i < 80; i++) {
            tilePalette[i] = (short) i;
        }
        for (int i = 0; i < 64; i++) {
            tileA[i] = (byte) i;
            // Because 5 is odd, i * 5 % 64 is a permutation of 0 to 63. Each tile therefore has 64
            // distinct pixels, so a shifted or mirrored tile shows up as wrong values.
            tileB[i] = (byte) (i * 5 % 64);
        }
        for (int i = 0; i < 32; i++) {
            spritePalette[i] = (short) (0x800 + i);
        }
        map = new ScrollingTileMap();
        map.allocate(VIEW_WIDTH / 8, VIEW_HEIGHT / 8);
        map.solidColors = new byte[] { 70, 71, 72 };
        map.tileImages = new byte[][] { null, null, null, tileA, tileB };
        map.spriteImages = new byte[][] { SPRITE };
        map.palettes = new short[][] { tilePalette, spritePalette };
        map.mapCells = new short[MAP_COLS * MAP_ROWS];
        Random random = new Random(1);
        for (int i = 0; i < map.mapCells.length; i++) {
            map.mapCells[i] = CELLS[random.nextInt(CELLS.length)];
        }
        map.mapCellsPerRow = MAP_COLS;
        map.mapPixelWidth = MAP_COLS * 8;
        map.mapPixelHeight = MAP_ROWS * 8;
    }

    /**
     * The screen: pixels painted outside it are cut off.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // Clips to the screen. Rows and columns start past any negative offset (y = -3 starts at
        // row 3) and stop at the screen's bottom or right edge.
        for (int row = Math.max(0, -y); row < height && y + row < VIEW_HEIGHT; row++) {
            for (int col = Math.max(0, -x); col < width && x + col < VIEW_WIDTH; col++) {
                screen[x + col + (y + row) * VIEW_WIDTH] = pixels[offset + row * scanlength + col];
            }
        }
    }

    /**
     * What map pixel (x, y) should show: the sprite over the tiles.
     */
    private short expected(int x, int y) {
        if (spriteTransform >= 0) {
            int[] t = TRANSFORMS[spriteTransform];
            int width = SPRITE[0];
            int height = SPRITE[1];
            // u and v are coordinates in the unflipped sprite. With no transform, a sprite at (10,
            // 6) with hot spot (3, 2) gives map pixel (7, 4) u = 0 and v = 0, so sprite byte 1,
            // which is 0x801. A flip measures the hot spot from the far edge.
            int u = x - spriteX + (t[1] == 1 ? width - SPRITE[2] : SPRITE[2]); // before the swap
            int v = y - spriteY + (t[2] == 1 ? height - SPRITE[3] : SPRITE[3]);
            // With the axes swapped, the map's y offset drives u and its x offset drives v.
            if (t[0] == 1) {
                u = y - spriteY + (t[1] == 1 ? width - SPRITE[2] : SPRITE[2]);
                v = x - spriteX + (t[2] == 1 ? height - SPRITE[3] : SPRITE[3]);
            }
            if (u >= 0 && u < width && v >= 0 && v < height) {
                // A flipped axis reads its column or row from the far end. Pixel 0 is see-through
                // and falls through to the tile below.
                byte pixel = SPRITE[4 + (t[1] == 1 ? width - 1 - u : u) + (t[2] == 1 ? height - 1 - v : v) * width];
                if (pixel != 0) {
                    return (short) (0x800 + pixel);
                }
            }
        }
        short cell = map.mapCells[(x >> 3) + (y >> 3) * MAP_COLS];
        // Cells 0 to 2 are the solid colours 70 to 72. Higher cells index an image, and its byte
        // comes back unchanged because tile palette entry i is i.
        if (cell >= 0 && cell < 3) {
            return (short) (70 + cell);
        }
        byte[] tile = map.tileImages[cell & 0x7fff];
        return tile[(cell < 0 ? 7 - (x & 7) : x & 7) + (y & 7) * 8];
    }

    /**
     * Paint the map and check every pixel of the screen.
     */
    private void assertScreen(String what) {
        // No expected value is -1, so any pixel that paint leaves unwritten fails.
        Arrays.fill(screen, (short) -1);
        map.paint(this, 0, 0);
        for (int y = 0; y < VIEW_HEIGHT; y++) {
            for (int x = 0; x < VIEW_WIDTH; x++) {
                assertEquals(what + ", view " + map.viewX + "," + map.viewY + ", pixel " + x + "," + y,
                        expected(map.viewX + x, map.viewY + y), screen[x + y * VIEW_WIDTH]);
            }
        }
    }

    @Test
    public void setViewPositionDrawsSolidImageAndMirroredTiles() {
        // {1000, -3} lies beyond the right edge and above the top, so the last view is clamped to
        // x 80 (112 map pixels less the 32 of the view) and y 0.
        int[][] views = { { 0, 0 }, { 30, 25 }, { 5, 50 }, { 64, 36 }, { 1000, -3 } };
        for (int i = 0; i < views.length; i++) {
            map.setViewPosition(views[i][0], views[i][1]);
            assertScreen("set view");
        }
        assertEquals(MAP_COLS * 8 - VIEW_WIDTH, map.viewX);
        assertEquals(0, map.viewY);
    }

    @Test
    public void scrollToPaintsAsSetViewPosition() {
        // pixel, few-pixel and longer-than-a-tile steps, each way and diagonally
        int[][] steps = { { 1, 0 }, { -3, 0 }, { 0, 1 }, { 0, -13 }, { 5, 7 }, { -9, -2 }, { 2, -11 }, { -1, 6 } };
        map.setViewPosition(0, 0);
        for (int i = 0; i < steps.length; i++) {
            for (int n = 0; n < 90; n++) {
                // The expected position is the step clamped to 0 to 80 in x and 0 to 72 in y. The
                // 90 repeats push each direction into the map's edges.
                int x = Math.max(0, Math.min(MAP_COLS * 8 - VIEW_WIDTH, map.viewX + steps[i][0]));
                int y = Math.max(0, Math.min(MAP_ROWS * 8 - VIEW_HEIGHT, map.viewY + steps[i][1]));
                map.scrollTo(map.viewX + steps[i][0], map.viewY + steps[i][1]);
                assertEquals(x, map.viewX);
                assertEquals(y, map.viewY);
                assertScreen("scroll by " + steps[i][0] + "," + steps[i][1]);
            }
        }
    }

    @Test
    public void renderRegionShowsAChangedCell() {
        map.setViewPosition(30, 25);
        // Scrolling after setViewPosition means the changed cells are redrawn into a buffer that
        // has already been scrolled.
        map.scrollTo(37, 19);
        for (int cell = 4 + 4 * MAP_COLS; cell < 9 + 4 * MAP_COLS; cell++) {
            // These are cells 4 to 8 of row 4 (map x 32 to 71, y 32 to 39), switched between image
            // 3 and mirrored image 4. The view at (37, 19) shows part of each cell.
            map.mapCells[cell] = (short) (map.mapCells[cell] == 3 ? 0x8004 : 3);
            map.renderRegion(cell % MAP_COLS * 8, 32, 8, 8);
            assertScreen("cell " + cell % MAP_COLS + " changed");
        }
    }

    @Test
    public void spritesDrawInEachTransformAndUndraw() {
        // in the view, cut by its left and top edges, across the buffer's wrap
        int[][] places = { { 0, 0, 10, 6 }, { 30, 25, 46, 38 }, { 30, 25, 28, 27 }, { 30, 25, 44, 20 } };
        for (int i = 0; i < places.length; i++) {
            map.setViewPosition(places[i][0], places[i][1]);
            spriteX = places[i][2];
            spriteY = places[i][3];
            for (spriteTransform = 0; spriteTransform < 8; spriteTransform++) {
                map.drawSprite(spriteX, spriteY, 0, 1, spriteTransform);
                assertScreen("transform " + spriteTransform);
                map.undrawSprites();
                // The transform is set aside because expected draws the sprite only while
                // spriteTransform is 0 or more.
                int transform = spriteTransform;
                spriteTransform = -1;
                assertScreen("undrawn");
                spriteTransform = transform;
            }
        }
        spriteTransform = -1;
        // Eight overlapping sprites, one for each transform, must all be removed by a single
        // undrawSprites.
        for (int i = 0; i < 8; i++) {
            map.drawSprite(30 + i * 3, 25 + i * 2, 0, 1, i);
        }
        map.undrawSprites();
        assertScreen("all undrawn");
    }
}
