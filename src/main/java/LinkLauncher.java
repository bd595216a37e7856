/**
 * On its own thread, asks the MIDlet to open a fixed web link and, when constructed with true,
 * waits one second and quits; every exception is swallowed.
 */
public final class LinkLauncher extends Thread {

    private boolean exitAfterLaunch = false;

    public LinkLauncher(boolean exit) {
        exitAfterLaunch = exit;
    }

    public final void run() {
        try {
            GameScreen2.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
            if (exitAfterLaunch) {
                Thread.sleep(1000);
                GameScreen2.midlet.quit();
            }
        } catch (Exception e) {
        }
    }
}
