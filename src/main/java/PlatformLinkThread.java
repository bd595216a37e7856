public final class PlatformLinkThread extends Thread {

    private boolean exitAfterLaunch = false;

    public PlatformLinkThread(boolean exit) {
        // the argument is ignored; the exit flag is always set
        this.exitAfterLaunch = true;
    }

    public final void run() {
        // Any exception, including an interrupted sleep, ends the thread silently without calling
        // quit.
        try {
            GameScreen2.midlet.platformRequest("http://vendor.example");
            if (exitAfterLaunch) {
                // Waits 1000 ms after platformRequest returns before calling quit.
                Thread.sleep(1000);
                GameScreen2.midlet.quit();
            }
        } catch (Exception e) {
        }
    }
}
