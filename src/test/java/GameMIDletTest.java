/*
 * Runs the game on MicroEmulator's headless phone, started once by startPhone, and drives it
 * through the phone's buttons. The four tests share the game's static state, so each one starts
 * where the one before left off: the title, then a round walked to the right, then the end of the
 * round with a saved name, then exit. showing and waitForScreen poll the display and
 * GameCanvas.screen rather than sleeping for a fixed time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game's jobs, played on MicroEmulator's phone with its buttons;
 * one MIDlet for the whole class, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {

    /**
     * This is the loop thread as it was at start. test3 builds a second GameCanvas, whose
     * constructor puts a new, never-started thread in GameCanvas.gameThread, so test4 must join
     * this one instead.
     */
    private static Thread loop;

    @BeforeClass
    public static void startPhone() throws InterruptedException {
        // Runs GameMIDlet on the emulator with no window, so the tests read the same static
        // GameCanvas fields that the game writes.
        Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        loop = GameCanvas.gameThread;
    }

    /**
     * Press (down) or let go of one of the phone's buttons.
     */
    private static void button(String name, boolean down) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Enumeration buttons = DeviceFactory.getDevice().getButtons().elements();
        while (buttons.hasMoreElements()) {
            J2SEButton b = (J2SEButton) buttons.nextElement();
            if (b.getName().equals(name)) {
                if (down) {
                    input.buttonPressed(b, '\0');
                } else {
                    input.buttonReleased(b, '\0');
                }
            }
        }
    }

    private static void click(String name) {
        button(name, true);
        button(name, false);
    }

    /**
     * Wait up to ten seconds for the display to show a displayable of the class.
     */
    private static Object showing(Class c) throws InterruptedException {
        Display display = Display.getDisplay(GameCanvas.midlet);
        // 200 polls of 50 ms make the ten seconds. On timeout the current displayable is returned
        // anyway, so the caller's assertion or cast fails.
        for (int i = 0; i < 200 && ! c.isInstance(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return display.getCurrent();
    }

    /**
     * Wait up to ten seconds for the screen to show.
     */
    private static void waitForScreen(int screen) throws InterruptedException {
        for (int i = 0; i < 200 && GameCanvas.screen != screen; i++) {
            Thread.sleep(50);
        }
        assertEquals(screen, GameCanvas.screen);
    }

    @Test
    public void test1StartShowsTheTitleWithTheLoopRunning() throws InterruptedException {
        assertSame(GameCanvas.canvas, showing(GameCanvas.class));
        assertEquals(0, GameCanvas.screen);
        assertTrue(GameCanvas.running);
        assertTrue(loop.isAlive());
    }

    @Test
    public void test2RoundScrollsAndCollectsAnItem() throws InterruptedException {
        click("SELECT");
        waitForScreen(1);
        // This is row 1, column 5. The player starts at map pixel (12, 12), in cell (1, 1), so
        // walking right passes over this cell.
        int item = 5 + GameCanvas.map.mapCellsPerRow; // the first item to the right of the start
        assertEquals(GameCanvas.ITEM, GameCanvas.map.mapCells[item]);
        button("RIGHT", true);
        // playFrame keeps the view at the player's x less half the canvas width, so viewX reaching
        // 8 means the player has walked right. The 100 polls cap the walk at five seconds.
        for (int i = 0; i < 100 && GameCanvas.map.viewX < 8; i++) {
            Thread.sleep(50);
        }
        button("RIGHT", false);
        assertTrue(GameCanvas.map.viewX >= 8);
        assertEquals(GameCanvas.FLOOR, GameCanvas.map.mapCells[item]);
        assertTrue(GameCanvas.score >= 10);
    }

    @Test
    public void test3RoundEndAsksForTheNameAndSavesIt() throws InterruptedException {
        int score = GameCanvas.score;
        // The next playFrame counts this down to 0 and ends the round: it sets screen 10, releases
        // the map and, if the score beats the fifth entry, asks the MIDlet for the name form.
        GameCanvas.timeLeft = 1;
        waitForScreen(10);
        assertNull(GameCanvas.map);
        Form form = (Form) showing(Form.class);
        ((TextField) form.get(1)).setString("ANN");
        click("SOFT1");
        assertSame(GameCanvas.canvas, showing(GameCanvas.class));
        assertEquals("ANN", GameCanvas.names[0]);
        assertEquals(score, GameCanvas.scores[0]);

        GameCanvas.names[0] = "";
        GameCanvas.scores[0] = 0;
        // A fresh GameCanvas reads the table back from the record store, which shows that
        // saveHighScore stored it and did not only change the arrays.
        new GameCanvas(GameCanvas.midlet);
        assertEquals("ANN", GameCanvas.names[0]);
        assertEquals(score, GameCanvas.scores[0]);
    }

    @Test
    public void test4ExitEndsTheLoopAndReleasesTheMap() throws InterruptedException {
        click("SELECT"); // from the high scores back to the title
        waitForScreen(0);
        // DOWN toggles the menu from Play to Exit, and SELECT then asks the MIDlet to exit.
        click("DOWN");
        click("SELECT");
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertFalse(GameCanvas.running);
        assertNull(GameCanvas.map);
    }
}
