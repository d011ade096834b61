import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. The game canvas is created once, on the first startApp.
 */
public final class MMidlet extends MIDlet {
    protected void startApp() {
        GameMain.midlet = this;
        if (!GameMain.started) {
            GameMain.started = true;
            GameMain.game = new GameContext();
            Display.getDisplay(this).setCurrent(GameMain.game);
        }
        GameContext.paused = false;
    }

    protected void pauseApp() {
        GameContext.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameMain.releaseImages();
    }
}
