/*
 * MIDlet base class with empty lifecycle callbacks. quit calls notifyDestroyed only after
 * destroyApp(false) returns; if destroyApp throws MIDletStateChangeException, the app keeps
 * running.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

abstract class BaseMidlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void quit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            // destroy was refused; keep running
        }
    }
}
