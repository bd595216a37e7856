import javax.microedition.midlet.MIDletStateChangeException;

public class MankeyMan extends BaseMidlet {
    public MankeyMan() {
      Launcher launcher= new Launcher();
       new Game(this, launcher);
        launcher.start(this);
    }
     protected void pauseApp() {

         GameData.saveGame();
        super.pauseApp();
         MathUtil.setMuted(true);
    }

    protected void destroyApp(boolean param) throws MIDletStateChangeException {
        GameData.saveGame();
        super.destroyApp(param);
    }
}
