/*
 * Runs the game's MIDlet lifecycle. The first startApp builds a GameCanvas, sets its running flag,
 * shows it and starts its game thread; exitGame clears that flag before destroying the MIDlet.
 * showNameEntry swaps in a form with a name field, and commandAction saves the name through
 * GameCanvas on Save before going back to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Entrypoint for the game.
 */
public class GameMIDlet extends MIDlet implements CommandListener {

    private Display display = Display.getDisplay(this);
    private GameCanvas canvas;

    /**
     * Static so that a repeated startApp, which the platform makes on resume after a pause,
     * neither builds a second canvas nor starts the thread twice.
     */
    private static boolean started;
    private static TextField nameField;

    private Command saveCommand;

    protected void startApp() {
        if (! started) {
            canvas = new GameCanvas(this);
            GameCanvas.running = true;
            started = true;
            display.setCurrent(canvas);
            GameCanvas.gameThread.start();
        }
    }

    protected void pauseApp() {
        // do nothing
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.setMode((byte) 0);
        System.gc();
        display.setCurrent(null);
    }

    /**
     * Exit game
     */
    public final void exitGame() {
        GameCanvas.setMode((byte) 0);
        GameCanvas.running = false;
        // destroyApp must run first, because the platform does not call it after notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Show the name entry form
     */
    public final void showNameEntry() {
        Form form = new Form("    High Score    ");
        form.append("Please Enter Name");
        // Accepts at most four characters of any kind.
        nameField = new TextField("", "", 4, TextField.ANY);
        form.append(nameField);
        saveCommand = new Command("Save", Command.BACK, 1);
        form.addCommand(saveCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Saves the entered name when the save command is chosen,
     * then returns to the game canvas.
     */
    public void commandAction(Command c, Displayable d) {
        // Any other command still returns to the canvas, without saving.
        if (c == saveCommand) {
            GameCanvas.saveHighScore(nameField.getString());
            GameCanvas.screen = 10;
        }
        display.setCurrent(canvas);
        System.gc();
    }

}
