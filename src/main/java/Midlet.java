/*
 * Creates one GameCanvas on the first start, shows it and starts its game loop; later starts only
 * show it again. Pausing pauses the canvas, then tells the platform the MIDlet is paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    private GameCanvas canvas = null;

    public final void startApp()
    {
        try
        {
            // The canvas is null only before the first start, so on resume the existing canvas and
            // its game state are kept.
            if (canvas == null)
            {
                canvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
                canvas.startGameLoop();
            }
            else
            {
                Display.getDisplay(this).setCurrent(canvas);
            }
        }
        catch (Exception _ex) {}
    }

    public final void pauseApp()
    {
        try
        {
            if (canvas != null) canvas.pauseGame();
            // Reports the paused state to the application manager after the game is paused.
            notifyPaused();
        }
        catch (Exception _ex) {}
    }

    public final void destroyApp(boolean flag) {}

    public final void quit()
    {
        notifyDestroyed();
    }
}
