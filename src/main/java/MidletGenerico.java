import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MidletGenerico extends MIDlet {
    public Display display;
    public GameCanvas canvas;
    public boolean paused = false;
    public Thread renderThread;

    /**
     * The platform calls startApp again on resume. The render loop ended on pause, so resume waits
     * for it to finish and starts a new one on the same canvas; no second canvas is created.
     */
    public void startApp() {
        if (paused) {
            try {
                renderThread.join();
            } catch (InterruptedException e) { }
            paused = false;
        } else {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
        }

        renderThread = new Thread(canvas);
        renderThread.start();
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
}
