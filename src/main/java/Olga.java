/*
 * MIDlet entry point: startApp creates the GameCanvas, makes it the current display and starts its
 * thread, while quit uses the static instance set by the constructor to end the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Olga extends MIDlet {

    private static Olga instance;
    private GameCanvas screen = null;

    public Olga() {
        instance = this;
    }

    public void startApp() {
        screen = new GameCanvas();
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
