/*
 * Keeps part of a tile map in a pixel buffer one tile wider than the visible area on each side,
 * addressed modulo its size, so scrolling redraws only the strips that come into view instead of
 * moving pixels. setViewPosition fills the whole buffer. scrollTo then moves viewX/viewY in steps
 * that stop at tile boundaries and, through blitTiles, redraws a share of the incoming tile column
 * or row for each pixel moved. drawSprite paints sprites straight into the buffer and pushes their
 * rectangles; undrawSprites pops them and repaints the tiles beneath. paint copies the buffer to
 * the screen, split at the wrap point.
 */
import com.nokia.mid.ui.DirectGraphics;

/**
 * Tile map rendered into a wrapping pixel buffer, with sprites
 * drawn on top of it and undrawn again by redrawing the tiles.
 */
public final class ScrollingTileMap {
    /**
     * One 12-bit 444 RGB colour per pixel, row by row, bufferWidth pixels per row; paint hands it
     * to drawPixels in that format.
     */
    private short[] pixels;

    private int bufferCols;
    private int bufferRows;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Each tile is 64 palette indices, an 8x8 block stored row by row.
     */
    public byte[][] tileImages;
    /**
     * Palette index for each cell value below solidColors.length; such cells are filled with one
     * colour instead of an image.
     */
    public byte[] solidColors;
    public int reserved;
    /**
     * Each sprite is a 4-byte header (width, height, anchor x, anchor y) followed by width*height
     * palette indices; index 0 is transparent.
     */
    public byte[][] spriteImages;
    /**
     * Tiles always use palette 0; sprites choose theirs.
     */
    public short[][] palettes;
    /**
     * Map grid stored row by row, mapCellsPerRow cells per row; cell (cx, cy) is at cx + cy *
     * mapCellsPerRow.
     */
    public short[] mapCells;
    public int mapCellsPerRow;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Map pixel position of the view; its remainder modulo the buffer size is where screen pixel 0
     * falls in the buffer.
     */
    public int viewX;
    public int viewY;
    private int tileOffsetX; // map offset in pixels to start drawing tiles at
    private int tileOffsetY;
    /**
     * Rectangles of drawn sprites, four shorts each, so 256 entries hold 64 rectangles between
     * undraws.
     */
    private short[] spriteStack;
    private int spriteStackSize;

    /**
     * Allocate the pixel buffer and the sprite stack.
     * @param cols width of the visible area in tiles
     * @param rows height of the visible area in tiles
     */
    public final void allocate(int cols, int rows) {
        // Two extra tiles, one on each side, give 16 pixels of margin to fill before a strip
        // scrolls into view.
        bufferCols = cols + 2;
        bufferRows = rows + 2;
        bufferWidth = (cols + 2) << 3;
        bufferHeight = (rows + 2) << 3;

        // Dropping the old array first lets it be collected before the new one is allocated.
        pixels = null;
        pixels = new short[bufferWidth * bufferHeight];

        spriteStack = null;
        spriteStack = new short[256];
    }

    public final void release() {
        pixels = null;
        spriteStack = null;
    }

    /**
     * Redraw the map tiles covering the rectangle, using palette 0.
     * <p>The rectangle is in buffer coordinates and wraps around the
     * buffer edges. When backOffset is not 0, cells equal to the cell
     * backOffset further on in mapCells are skipped.
     */
    private void blitTiles(int x, int y, int w, int h, int backOffset) {
        int loop;
        int copyWidth;
        int copyHeight;
        short index; // map cell value
        int pixelSrc;
        int pixelDest;
        short[] pixelStore = pixels;
        byte[][] tiles = tileImages;
        byte[] imgPixels;
        short[] palette = palettes[0];
        short color;
        int wrapColumn = (tileOffsetX >> 3) % bufferCols; // buffer column where the wrap starts
        int wrapRow = (tileOffsetY >> 3) % bufferRows; // buffer row where the wrap starts
        int advancedRows = ((tileOffsetX & 7) * bufferRows) >> 3; // rows of the wrap column already advanced
        int advancedColumns = ((tileOffsetY & 7) * bufferCols) >> 3; // columns of the wrap row already advanced
        short[] cells = mapCells;
        int cellX = 0;
        int cellY = 0;
        // The map column held in buffer column c is cellBaseX + c, plus bufferCols for columns
        // left of the wrap column, since those already show tiles one buffer width further on.
        int cellBaseX = (tileOffsetX >> 3) - wrapColumn;
        int cellBaseY = (tileOffsetY >> 3) - wrapRow;

        for (int heightLeft = h, yy = y;
                heightLeft > 0;
                heightLeft -= copyHeight) {
            // Pieces end at tile boundaries: yy = 13 gives copyHeight 3, reaching row 16.
            copyHeight = 8 - (yy & 7);
            if (copyHeight > heightLeft) {
                copyHeight = heightLeft;
            }

            for (int widthLeft = w, xx = x;
                    widthLeft > 0;
                    widthLeft -= copyWidth) {
                copyWidth = 8 - (xx & 7);
                if (copyWidth > widthLeft) {
                    copyWidth = widthLeft;
                }
                cellX = cellBaseX + (xx >> 3);
                cellY = cellBaseY + (yy >> 3);
                // The wrap column is switched top-down in steps while scrolling: its first
                // advancedRows tile rows already show the next map column, the rest the old one.
                // The same holds for the wrap row in columns.
                if ((xx >> 3) < wrapColumn || ((xx >> 3) == wrapColumn && (yy >> 3) < advancedRows)) {
                    cellX += bufferCols;
                }
                if ((yy >> 3) < wrapRow || ((yy >> 3) == wrapRow && (xx >> 3) < advancedColumns)) {
                    cellY += bufferRows;
                }

                // Mirrored indices are negative as shorts, so they fail the index >= 0 test below
                // and reach the image branch.
                index = cells[cellX + cellY * mapCellsPerRow];

                // backOffset is the mapCells distance to the cell whose pixels currently sit in
                // this buffer slot; if both cells match the pixels are already right and the tile
                // is skipped.
                if (backOffset == 0 || index != cells[cellX + cellY * mapCellsPerRow + backOffset]) {
                    // Values below solidColors.length are solid tiles; others are tile
                    // images, mirrored horizontally when the top bit is set
                    pixelDest = xx + yy * bufferWidth; // position to start blitting to
                    if (index >= 0 && index < solidColors.length) {
                        color = palette[solidColors[index] & 0xff];

                        for (loop = 0; loop < copyHeight; loop++) {
                            // Falls through on purpose: entering at case copyWidth writes exactly
                            // copyWidth pixels, e.g. case 3 writes three.
                            switch (copyWidth) {
                                case 8:
                                    pixelStore[pixelDest++] = color;
                                case 7:
                                    pixelStore[pixelDest++] = color;
                                case 6:
                                    pixelStore[pixelDest++] = color;
                                case 5:
                                    pixelStore[pixelDest++] = color;
                                case 4:
                                    pixelStore[pixelDest++] = color;
                                case 3:
                                    pixelStore[pixelDest++] = color;
                                case 2:
                                    pixelStore[pixelDest++] = color;
                                case 1:
                                    pixelStore[pixelDest++] = color;
                            }
                            pixelDest += bufferWidth - copyWidth;
                        }
                    } else {
                        // Tile image as stored
                        if ((index & 0x8000) == 0) {
                            imgPixels = tiles[index];
                            // Starting texel within the tile: buffer position (13, 10) starts at
                            // column 5, row 2, index 21.
                            pixelSrc = (xx & 7) + ((yy & 7) << 3);
                            for (loop = 0; loop < copyHeight; loop++) {
                                switch (copyWidth) {
                                    case 8:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc++] & 0xff];
                                    case 7:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc++] & 0xff];
                                    case 6:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc++] & 0xff];
                                    case 5:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc++] & 0xff];
                                    case 4:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc++] & 0xff];
                                    case 3:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc++] & 0xff];
                                    case 2:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc++] & 0xff];
                                    case 1:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc++] & 0xff];
                                }
                                // Skips the tile columns not copied so the next row starts at the
                                // same texel column.
                                pixelSrc += 8 - copyWidth;
                                pixelDest += bufferWidth - copyWidth;
                            }
                        } else {
                            // Tile image mirrored horizontally
                            imgPixels = tiles[index & 0x7fff];
                            // Mirroring reads each tile row from right to left, starting at the
                            // texel mirrored from (xx & 7).
                            pixelSrc = (7 - (xx & 7)) + ((yy & 7) << 3);
                            for (loop = 0; loop < copyHeight; loop++) {
                                switch (copyWidth) {
                                    case 8:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc--] & 0xff];
                                    case 7:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc--] & 0xff];
                                    case 6:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc--] & 0xff];
                                    case 5:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc--] & 0xff];
                                    case 4:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc--] & 0xff];
                                    case 3:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc--] & 0xff];
                                    case 2:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc--] & 0xff];
                                    case 1:
                                        pixelStore[pixelDest++] = palette[imgPixels[pixelSrc--] & 0xff];
                                }
                                // Undoes the copyWidth backward steps and moves one tile row down:
                                // start 5 with copyWidth 6 ends at -1, and -1 + 14 = 13 = 5 + 8.
                                pixelSrc += copyWidth + 8;
                                pixelDest += bufferWidth - copyWidth;
                            }
                        }
                    }
                }

                xx = xx + copyWidth;
                // Pieces never straddle the edge because bufferWidth is a multiple of 8, so one
                // subtraction wraps xx.
                if (xx >= bufferWidth) {
                    xx = xx - bufferWidth;
                }
            }
            yy = yy + copyHeight;
            if (yy >= bufferHeight) {
                yy = yy - bufferHeight;
            }
        }
    }

    /**
     * Redraw the map tiles of a rectangle given in map coordinates,
     * clipped to the area held in the buffer.
     */
    public final void renderRegion(int x, int y, int w, int h) {
        // Clips the rectangle to map x from viewX - 16 to viewX + bufferWidth, and likewise in y;
        // fully clipped regions draw nothing.
        if (x < viewX - 16) {
            w -= viewX - 16 - x;
            x = viewX - 16;
        }
        if (x + w > viewX + bufferWidth) {
            w = (viewX + bufferWidth) - x;
        }
        if (w <= 0) return;

        if (y < viewY - 16) {
            h -= viewY - 16 - y;
            y = viewY - 16;
        }
        if (y + h > viewY + bufferHeight) {
            h = (viewY + bufferHeight) - y;
        }
        if (h <= 0) return;

        // Map coordinates become buffer coordinates by taking them modulo the buffer size.
        blitTiles(x % bufferWidth, y % bufferHeight, w, h, 0);
    }

    /**
     * Bounds value to 0..max; the lower bound is always 0 whatever min is, and a value below 0
     * returns 0 even when max is negative. clamp(130, 0, 100) is 100.
     */
    private static int clamp(int value, int min, int max) {
        // Checked first, so a map smaller than the buffer yields 0 rather than a negative maximum.
        if (value < 0) {
            return 0;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    /**
     * Move the view to the given map position and redraw
     * the whole buffer.
     */
    public final void setViewPosition(int x, int y) {
        // Clamp the coordinates to the area that will be blitted
        viewX = clamp(x, 0, mapPixelWidth - bufferWidth + 16);

        // With a 400-pixel-wide map and a 160-pixel buffer, x = 100 gives viewX 100 and
        // tileOffsetX 92, keeping one margin tile left of the view.
        viewY = clamp(y, 0, mapPixelHeight - bufferHeight + 16);

        // Set the tile offsets
        tileOffsetX = clamp(x - 8, 0, mapPixelWidth - bufferWidth);
        tileOffsetY = clamp(y - 8, 0, mapPixelHeight - bufferHeight);

        // Redraw the whole buffer
        blitTiles(0, 0, bufferWidth, bufferHeight, 0);
    }

    /**
     * Scroll the view to the given map position, at most up to the next
     * tile boundary per step, redrawing only the strips that come into view.
     */
    public final void scrollTo(int x, int y) {
        int pos;
        int xBlit;
        int wBlit;
        int heightLeft;
        int widthLeft;

        // Horizontal scrolling is finished before vertical; each direction moves in tile-bounded
        // steps so every step changes only one wrap column or row.
        x = clamp(x, 0, mapPixelWidth - bufferWidth + 16);

        while (viewX > x) {
            // Distance back to the previous multiple of 8: viewX 21 steps 5 to 16, then 16 steps 8
            // to 8.
            widthLeft = viewX - (viewX - 1 & ~7);
            if (widthLeft > viewX - x) {
                widthLeft = viewX - x;
            }
            viewX -= widthLeft;

            // While the view is in its first or last 8 pixels the tile offset stays clamped, so
            // only viewX moves. Steps never cross a multiple of 8, so testing where the step ends
            // settles it for the whole step.
            if (viewX < 8 || viewX >= mapPixelWidth - bufferWidth + 8) {
                continue;
            }

            // The offset moves first, so blitTiles sees the reduced advance of the wrap column.
            tileOffsetX -= widthLeft;

            // Each pixel of offset covers bufferRows pixels of the column's height, rounded down
            // to whole tiles: with bufferRows 12, offset remainder 3 and a 2-pixel step, rows 32
            // to 56 of the column go back to the earlier map column.
            xBlit = (tileOffsetX & 7) * bufferRows & ~7;
            wBlit = ((tileOffsetX & 7) + widthLeft) * bufferRows & ~7;
            // Redraws that part of the wrap column; backOffset bufferCols compares each cell with
            // the one bufferCols further on that is being replaced.
            blitTiles((tileOffsetX & ~7) % bufferWidth, xBlit, 8, wBlit - xBlit, bufferCols);

        }

        // Advance
        while (viewX < x) {
            // Distance to the next multiple of 8 above viewX: 21 steps 3 to 24, then 24 steps 8 to
            // 32.
            widthLeft = (viewX + 8 & ~7) - viewX;
            if (widthLeft > x - viewX) {
                widthLeft = x - viewX;
            }
            viewX += widthLeft;

            // Mirrors the retreat check: the step moved the offset only if it ended above 8 and no
            // further than the last offset plus 8.
            if (viewX <= 8 || viewX > mapPixelWidth - bufferWidth + 8) {
                continue;
            }

            xBlit = (tileOffsetX & 7) * bufferRows & ~7;
            wBlit = ((tileOffsetX & 7) + widthLeft) * bufferRows & ~7;
            // The old offset picks the column and the first rows to switch, while blitTiles reads
            // the new offset: going from 7 to 8 redraws rows 80 to 96 when bufferRows is 12, after
            // which the next column becomes the wrap column.
            pos = tileOffsetX;
            tileOffsetX += widthLeft;
            // Negative backOffset compares each new cell with the cell bufferCols back that was
            // shown there.
            blitTiles((pos & ~7) % bufferWidth, xBlit, 8, wBlit - xBlit, -bufferCols);
        }

        y = clamp(y, 0, mapPixelHeight - bufferHeight + 16);

        // The vertical loops repeat the horizontal ones with rows and columns swapped, switching
        // part of the wrap row for each pixel moved.
        while (viewY > y) {
            heightLeft = viewY - (viewY - 1 & ~7);
            if (heightLeft > viewY - y) {
                heightLeft = viewY - y;
            }
            viewY -= heightLeft;

            if (viewY < 8 || viewY >= mapPixelHeight - bufferHeight + 8) {
                continue;
            }

            tileOffsetY -= heightLeft;

            xBlit = (tileOffsetY & 7) * bufferCols & ~7;
            wBlit = ((tileOffsetY & 7) + heightLeft) * bufferCols & ~7;
            // A backOffset of bufferRows map rows compares each cell with the one being replaced.
            blitTiles(xBlit, (tileOffsetY & ~7) % bufferHeight, wBlit - xBlit, 8, mapCellsPerRow * bufferRows);
        }

        // Advance
        while (viewY < y) {
            heightLeft = (viewY + 8 & ~7) - viewY;
            if (heightLeft > y - viewY) {
                heightLeft = y - viewY;
            }
            viewY += heightLeft;

            if (viewY <= 8 || viewY > mapPixelHeight - bufferHeight + 8) {
                continue;
            }

            xBlit = (tileOffsetY & 7) * bufferCols & ~7;
            wBlit = ((tileOffsetY & 7) + heightLeft) * bufferCols & ~7;
            pos = tileOffsetY;
            tileOffsetY += heightLeft;
            // The row is taken from the old offset, as in the horizontal advance.
            blitTiles(xBlit, (pos & ~7) % bufferHeight, wBlit - xBlit, 8, -mapCellsPerRow * bufferRows);
        }
    }

    /**
     * Draw a sprite at map coordinates, clipped to
     * the buffer, and store a record of the undraw!
     * @param x the x location of the sprite
     * @param y the y location of the sprite
     * @param spriteCode index into spriteImages
     * @param paletteForSprite which palette to use for drawing the sprite
     * @param transformCode transform of the sprite, 0 to 7
     */
    public final void drawSprite(int x, int y, int spriteCode, int paletteForSprite, int transformCode) {
        // Header bytes are read as signed, so widths, heights and anchors above 127 come out
        // negative.
        byte[] sprite = spriteImages[spriteCode];
        short[] paletteUsed = palettes[paletteForSprite];
        int pixelSrc;
        int pixelDest;
        int xxLeft;
        int yyLeft;
        int left;
        int top;
        int preWrapWidth;
        int postWrapWidth;
        int rowEnd;
        int headerSize;
        byte inPixel;
        int width = 0;
        int height = 0;
        int xOff = 0;
        int yOff = 0;
        int increment = 0;
        int startIndex = 0;
        int srcJump = 0;

        // For each transform, startIndex is the source index of the top-left drawn pixel,
        // increment the source step per pixel across, and srcJump the source step per row down.
        // Codes 1, 3, 6 and 7 swap width and height, so increment walks a source column.
        switch (transformCode) {
            case 0: // Transformation - none
                xOff = sprite[2];
                yOff = sprite[3];
                width = sprite[0];
                height = sprite[1];

                increment = 1;
                srcJump = width;
                startIndex = 0;

                break;

            // Reads each row from its right end: start width - 1, step -1.
            case 4: // Transformation - flipped x
                xOff = sprite[0] - sprite[2];
                yOff = sprite[3];
                width = sprite[0];
                height = sprite[1];

                increment = -1;
                srcJump = width ;
                startIndex = width - 1;

                break;

            case 5: // Transformation - flipped y
                xOff = sprite[2];
                yOff = sprite[1] - sprite[3];
                width = sprite[0];
                height = sprite[1];
                srcJump = -width ;
                increment = 1;
                startIndex = width * (height - 1);

                break;

            case 2: // Transformation - flipped x and y
                xOff = sprite[0] - sprite[2];
                yOff = sprite[1] - sprite[3];
                width = sprite[0];
                height = sprite[1];
                srcJump = -width ;
                increment = -1;
                startIndex = width * height - 1;

                break;

            case 1: // Axes swapped
                xOff = sprite[1] - sprite[3];
                yOff = sprite[2];

                width = sprite[1];
                height = sprite[0];

                increment = -height;
                srcJump = 1;
                startIndex = sprite[0] * (sprite[1] - 1);

                break;

            case 3: // Axes swapped
                xOff = sprite[3];
                yOff = sprite[0] - sprite[2];

                width = sprite[1];
                height = sprite[0];

                increment = height;
                srcJump = -1;
                startIndex = sprite[0] - 1;

                break;

            // Plain transpose: each pixel across moves one source row down (sprite[0] bytes), each
            // row down moves one source column right.
            case 6: // Axes swapped
                xOff = sprite[3];
                yOff = sprite[2];

                width = sprite[1];
                height = sprite[0];

                increment = height;
                srcJump = 1;
                startIndex = 0;

                break;

            case 7: // Axes swapped
                xOff = sprite[1] - sprite[3];
                yOff = sprite[0] - sprite[2];

                width = sprite[1];
                height = sprite[0];

                increment = -height;
                srcJump = -1;
                startIndex = sprite[0] * sprite[1] - 1;
        }

        // Subtracting the anchor from (x, y) gives the sprite's top-left in map coordinates.
        xxLeft = x - xOff;
        yyLeft = y - yOff;

        // Clip the source rectangle to the visible area
        if (xxLeft < viewX) {
            // Skipping clipped columns moves the start by the same number of source steps, so a
            // transformed sprite stays aligned when clipped.
            startIndex += (viewX - xxLeft) * increment;
            width -= viewX - xxLeft;
            xxLeft = viewX;
        }

        // The bounds are viewX up to viewX + bufferWidth, the area held in the buffer.
        if (xxLeft + width > viewX + bufferWidth) {
            width = viewX + bufferWidth - xxLeft;
        }
        if (width <= 0) return;

        if (yyLeft < viewY) {
            // Clipped rows are skipped in whole row steps.
            startIndex += (viewY - yyLeft) * srcJump;
            height -= viewY - yyLeft;
            yyLeft = viewY;
        }
        if (yyLeft + height > viewY + bufferHeight) {
            height = viewY + bufferHeight - yyLeft;
        }
        if (height <= 0) return;

        // Draw the sprites
        left = xxLeft % bufferWidth;
        // Buffer coordinates come from map coordinates modulo the buffer size, as in renderRegion.
        top = yyLeft % bufferHeight;
        // Pixel data follows a 4-byte header
        headerSize = 4;
        // Skips the 4-byte header so startIndex counts from the first pixel.
        pixelSrc = startIndex + headerSize;

        preWrapWidth = width;
        postWrapWidth = 0;
        // A row passing the right edge is split; the part beyond the edge goes to the start of the
        // same buffer row.
        if (left + width > bufferWidth) {
            postWrapWidth = (left + width) - bufferWidth;
            preWrapWidth = width - postWrapWidth;
        }
        int row = top;
        for (int loopY = 0; loopY < height; loopY++) {
            // Rows below the buffer wrap to its top; width and height are clipped to the buffer
            // size, so one subtraction is enough.
            if (row >= bufferHeight) {
                row -= bufferHeight;
            }
            pixelDest = left + row * bufferWidth;
            rowEnd = pixelDest + preWrapWidth;

            while (pixelDest < rowEnd) {
                // Index 0 leaves the buffer pixel as it is, so the sprite is transparent there.
                if ((inPixel = sprite[pixelSrc]) != 0) {
                    pixels[pixelDest] = paletteUsed[inPixel & 0xff];
                }
                pixelDest++;
                pixelSrc += increment;
            }

            // Part that wraps around to the left edge of the buffer
            pixelDest -= bufferWidth;
            // After a wrapped first part pixelDest is one past the row's end, so subtracting
            // bufferWidth lands on that row's first pixel; without a wrap postWrapWidth is 0 and
            // nothing is drawn.
            rowEnd = pixelDest + postWrapWidth;

            while (pixelDest < rowEnd) {
                if ((inPixel = sprite[pixelSrc]) != 0) {
                    pixels[pixelDest] = paletteUsed[inPixel & 0xff];
                }
                pixelDest++;
                pixelSrc += increment;
            }
            // Undoes the width steps taken along the row and moves to the next source row: flipped
            // x with width 10 starts at 9, ends at -1, and -1 + 20 = 19 = 9 + 10.
            pixelSrc += srcJump - width * increment;
            row++;
        }

        // Push the rect
        spriteStack[spriteStackSize++] = (short) height;
        // Stored in reverse of blitTiles' argument order (left, top, width, height), so
        // undrawSprites pops them straight into a call; the rectangle is in buffer coordinates and
        // may wrap, which blitTiles handles.
        spriteStack[spriteStackSize++] = (short) width;
        spriteStack[spriteStackSize++] = (short) top;
        spriteStack[spriteStackSize++] = (short) left;
    }

    /**
     * Redraw the tiles under every sprite drawn since the last call.
     */
    public final void undrawSprites() {
        // Repaints tiles instead of saving background, so the order of undraws does not change the
        // result; this must run before the view moves or sprites are drawn again.
        while (spriteStackSize > 0) {
            try {
                // Java evaluates the arguments left to right, so the four pops yield left, top,
                // width, height. The size is already reduced when blitTiles runs, so a failing
                // rectangle is dropped and the loop continues.
                blitTiles(spriteStack[--spriteStackSize], spriteStack[--spriteStackSize], spriteStack[--spriteStackSize], spriteStack[--spriteStackSize], 0);
            }
            catch (Exception e) {
                System.out.println("exception in undrawSprites");
            }
        }
    }

    /**
     * Draw the buffer, wrapped to the view position, at the origin.
     * @param x not used
     * @param y not used
     */
    public final void paint(DirectGraphics g, int x, int y) {
        // Offsets run from -(bufferSize - 1) to 0, so the buffer is drawn once or twice per axis,
        // up to four calls, to show the wrapped halves side by side. With bufferWidth 160 and
        // viewX 50 it is drawn at x = -50 and x = 110. The 16 subtracted is the two margin tiles,
        // which lie off screen.
        for (int yy = -viewY % bufferHeight; yy < bufferHeight - 16; yy += bufferHeight) {
            for (int xx = -viewX % bufferWidth; xx < bufferWidth - 16; xx += bufferWidth) {
                // Draws the whole buffer each time; the parts that fall off screen are clipped by
                // the graphics context.
                g.drawPixels(pixels, false, 0, bufferWidth, xx, yy, bufferWidth, bufferHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }

    }
}
