import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MidletGenerico extends MIDlet {
    public Display display;
    public GameCanvas canvas;
    public boolean paused = false;

    /**
     * The platform calls startApp again on resume, so the paused flag returns early and no second
     * canvas or render thread is created.
     */
    public void startApp() {
        if (paused) {
            paused = false;
            return;
        }
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);

        Thread t = new Thread(canvas);
        t.start();
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
}
