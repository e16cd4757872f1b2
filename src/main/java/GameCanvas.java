import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectUtils;

/**
 * The game: the title menu, a round on the scrolling map and the
 * high-score table.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * The loop reads this on every pass, so clearing it stops the loop within one frame.
     */
    static boolean running;
    static Thread gameThread;
    static int screen; // 0 title, 1 playing, 10 high scores

    static GameMIDlet midlet;
    static GameCanvas canvas;
    static ScrollingTileMap map;

    static int menuItem; // 0 Play, 1 Exit
    static int heldAction; // game action held down, 0 for none
    static int playerX; // centre of the player in map pixels
    static int playerY;
    static int facing; // transform code of the player sprite
    static int score;
    static int timeLeft; // frames left in the round
    static int itemsLeft;

    /**
     * Empty rather than null: paint draws every name, and writeUTF throws on null.
     */
    static String[] names = { "", "", "", "", "" };
    static int[] scores = new int[5];

    private static final String STORE = "HighScores";
    /**
     * Sixty seconds at the loop's 20 frames a second: paint shows 1200 / 20 = 60.
     */
    private static final int ROUND_FRAMES = 60 * 20;

    // Map cell values: solid floor and wall, then the item image
    static final short FLOOR = 0;
    static final short WALL = 1;
    static final short ITEM = 2;

    // Palette 0 colours the tiles, palette 1 the player
    private static final short[][] PALETTES = {
        { 0x000, 0x232, 0x778, 0xfd2, 0xa61 },
        { 0x000, 0x2af, 0xfff }
    };
    /**
     * Entry n is the palette-0 colour drawn for a solid cell of value n. The item cell, 2, has an
     * image instead.
     */
    private static final byte[] SOLID_COLORS = { 1, 2 };
    /**
     * Indexed by cell value. Each image is 8 x 8 palette-0 indices, and solid cells have null.
     */
    private static final byte[][] TILE_IMAGES = { null, null, {
        1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 4, 4, 1, 1, 1,
        1, 1, 4, 3, 3, 4, 1, 1,
        1, 4, 3, 3, 3, 3, 4, 1,
        1, 4, 3, 3, 3, 3, 4, 1,
        1, 1, 4, 3, 3, 4, 1, 1,
        1, 1, 1, 4, 4, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1
    } };
    // Width, height, hot spot x and y, then the pixels; facing right
    private static final byte[][] SPRITE_IMAGES = { {
        8, 8, 4, 4,
        1, 1, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 0, 0,
        1, 1, 1, 1, 2, 1, 1, 1,
        1, 1, 1, 1, 2, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 0, 0,
        1, 1, 1, 1, 0, 0, 0, 0,
        1, 1, 0, 0, 0, 0, 0, 0
    } };

    /**
     * Create the canvas and its loop, and read the high scores.
     */
    public GameCanvas(GameMIDlet midlet) {
        GameCanvas.midlet = midlet;
        canvas = this;
        setFullScreenMode(true);
        // The thread is created but not started here.
        gameThread = new Thread(this);
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The table is one record. The first save adds it as record 1, and later saves
            // overwrite it.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 5; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("exception reading high scores");
        }
    }

    /**
     * Set up the map for a round (1), or release it (0).
     */
    static final void setMode(byte mode) {
        // A round always starts on a fresh map, and mode 0 leaves map null.
        if (map != null) {
            map.release();
            map = null;
        }
        if (mode == 1) {
            map = new ScrollingTileMap();
            // Integer division drops a part cell: a 180-pixel-wide screen gives 22 columns.
            map.allocate(canvas.getWidth() / 8, canvas.getHeight() / 8);
            map.solidColors = SOLID_COLORS;
            map.tileImages = TILE_IMAGES;
            map.spriteImages = SPRITE_IMAGES;
            map.palettes = PALETTES;
            // The level must be in before the view is placed, since the map clamps the view to its
            // size.
            loadLevel();
            // 12 is the centre of cell 1 (12 >> 3 = 1), so the 8-pixel player covers exactly that
            // cell.
            playerX = 12;
            playerY = 12;
            facing = 0;
            heldAction = 0;
            score = 0;
            timeLeft = ROUND_FRAMES;
            map.setViewPosition(playerX - canvas.getWidth() / 2, playerY - canvas.getHeight() / 2);
        }
    }

    /**
     * Read the level into the map: one line a row, one character a cell.
     */
    private static void loadLevel() {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream("/level.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                bytes.write(c);
            }
            in.close();
            byte[] text = bytes.toByteArray();
            int cols = 0;
            // Columns are counted up to the first '\n'. A level with no '\n' throws, and the catch
            // below takes it.
            while (text[cols] != '\n') {
                cols++;
            }
            // Every line must be exactly cols characters and a '\n', the last line included: 15
            // lines of 20 give 315 / 21 = 15 rows.
            int rows = text.length / (cols + 1);
            short[] cells = new short[cols * rows];
            itemsLeft = 0;
            // Any other character, the newlines included, takes no cell.
            for (int i = 0, cell = 0; i < text.length; i++) {
                if (text[i] == '#') {
                    cells[cell++] = WALL;
                } else if (text[i] == '*') {
                    cells[cell++] = ITEM;
                    // If the level has no items, the round ends on its first frame.
                    itemsLeft++;
                } else if (text[i] == '.') {
                    cells[cell++] = FLOOR;
                }
            }
            map.mapCells = cells;
            map.mapCellsPerRow = cols;
            map.mapPixelWidth = cols * 8;
            map.mapPixelHeight = rows * 8;
        } catch (Exception e) {
            System.out.println("exception loading level");
        }
    }

    /**
     * Whether the map cell under a map pixel is a wall.
     */
    private static boolean wallAt(int x, int y) {
        // The range is not checked, so walls must ring the level to keep the player's corners
        // inside the map.
        return map.mapCells[(x >> 3) + (y >> 3) * map.mapCellsPerRow] == WALL;
    }

    /**
     * One frame of a round: move the player, pick up items, scroll, count down.
     */
    static final void playFrame() {
        int dx = 0;
        int dy = 0;
        // The sprite comes off before any scroll or cell redraw and goes back on last.
        map.undrawSprites();
        // Game actions are nonzero, so 0 and FIRE leave dx and dy at 0. A blocked move still turns
        // the player.
        switch (heldAction) {
            case RIGHT:
                dx = 2;
                facing = 0;
                break;
            case LEFT:
                dx = -2;
                facing = 4;
                break;
            case UP:
                dy = -2;
                facing = 3;
                break;
            case DOWN:
                dy = 2;
                facing = 1;
        }
        // The player is 8 pixels square around its centre
        if (! (wallAt(playerX + dx - 4, playerY + dy - 4) || wallAt(playerX + dx + 3, playerY + dy - 4)
                || wallAt(playerX + dx - 4, playerY + dy + 3) || wallAt(playerX + dx + 3, playerY + dy + 3))) {
            // Steps of 2 pixels are smaller than a cell, so testing the four corners cannot skip a
            // wall.
            playerX += dx;
            playerY += dy;
        }
        // An item is taken once the player's centre pixel enters its cell.
        int cell = (playerX >> 3) + (playerY >> 3) * map.mapCellsPerRow;
        if (map.mapCells[cell] == ITEM) {
            map.mapCells[cell] = FLOOR;
            // & ~7 gives the cell's corner pixel: 43 becomes 40.
            map.renderRegion(playerX & ~7, playerY & ~7, 8, 8);
            score += 10;
            itemsLeft--;
        }
        map.scrollTo(playerX - canvas.getWidth() / 2, playerY - canvas.getHeight() / 2);
        map.drawSprite(playerX, playerY, 0, 1, facing);
        timeLeft--;
        if (timeLeft <= 0 || itemsLeft == 0) {
            // The screen changes before the map is released, so paint never sees screen 1 with a
            // null map.
            screen = 10;
            setMode((byte) 0);
            // A score only enters the table by beating the fifth; a tie does not.
            if (score > scores[4]) {
                midlet.showNameEntry();
            }
        }
    }

    /**
     * Put the round's score with the name into the table, and store it.
     */
    static final void saveHighScore(String name) {
        // Call only when score beats scores[4], since the fifth entry is replaced either way.
        // Entries the score beats move down, and equal scores stay above it. For example, 35 into
        // {50,40,30,20,10} gives {50,40,35,30,20}.
        int i = 4;
        for (; i > 0 && score > scores[i - 1]; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[i] = name;
        scores[i] = score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A null name makes writeUTF throw after the table in memory has changed, so nothing
            // is stored.
            for (i = 0; i < 5; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("exception saving high scores");
        }
    }

    /**
     * The game loop, about 20 frames a second.
     */
    public void run() {
        while (running) {
            if (screen == 1) {
                playFrame();
            }
            repaint();
            // The loop waits for paint to finish before the next frame changes the state.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // go on
            }
        }
    }

    /**
     * Keys: the menu on the title, the player's direction in a round,
     * any key back to the title from the high scores.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (screen == 0) {
            if (action == UP || action == DOWN) {
                menuItem = 1 - menuItem;
            } else if (action == FIRE && menuItem == 0) {
                // The map is set up before screen 1, so the loop never plays a frame without one.
                setMode((byte) 1);
                screen = 1;
            } else if (action == FIRE) {
                midlet.exitGame();
            }
        } else if (screen == 1) {
            // Any other key replaces the held direction, so movement stops.
            heldAction = action;
        } else {
            screen = 0;
        }
    }

    /**
     * Stop moving when the held direction is let go.
     */
    protected void keyReleased(int keyCode) {
        // Letting go of an older key keeps the newer direction.
        if (getGameAction(keyCode) == heldAction) {
            heldAction = 0;
        }
    }

    /**
     * Draw the current screen.
     */
    protected void paint(Graphics g) {
        int width = getWidth();
        g.setColor(0);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0xffffff);
        if (screen == 1) {
            map.paint(DirectUtils.getDirectGraphics(g), 0, 0);
            g.drawString("Score " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
            // Whole seconds, rounded down: 1199 frames shows 59.
            g.drawString("Time " + timeLeft / 20, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
        } else if (screen == 10) {
            g.drawString("High Scores", width / 2, 10, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < 5; i++) {
                g.drawString((i + 1) + ". " + names[i], 30, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + scores[i], width - 30, 40 + i * 20, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            g.drawString("Tile Game", width / 2, 40, Graphics.TOP | Graphics.HCENTER);
            g.drawString((menuItem == 0 ? "> " : "") + "Play", width / 2, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawString((menuItem == 1 ? "> " : "") + "Exit", width / 2, 130, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
