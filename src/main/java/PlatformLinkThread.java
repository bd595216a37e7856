import javax.microedition.midlet.MIDlet;

public final class PlatformLinkThread extends Thread {

    private boolean delayedCallback = false;

    public PlatformLinkThread(boolean delayed) {
        // the argument is ignored; the delayed callback is always enabled
        this.delayedCallback = true;
    }

    public final void run() {
        // Any exception, including an interrupted sleep, ends the thread silently without calling
        // onLinkOpened.
        try {
            ((MIDlet) AppContext.app).platformRequest("http://vendor.example");
            if (delayedCallback) {
                // Waits 1000 ms after platformRequest returns before calling onLinkOpened.
                Thread.sleep(1000);
                AppContext.app.onLinkOpened();
            }
        } catch (Exception e) {
        }
    }
}
