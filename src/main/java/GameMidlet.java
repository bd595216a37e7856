/*
 * Leaves the MIDlet lifecycle callbacks empty for subclasses; quit calls destroyApp(false) then
 * notifyDestroyed, and skips notifyDestroyed if destroyApp throws.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

abstract class GameMidlet extends MIDlet {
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
        } catch (MIDletStateChangeException exception) {
        }
    }
}
