import javax.microedition.midlet.MIDletStateChangeException;

public class MankeyMan extends GameMidlet {
    public MankeyMan() {
      GameScreen2 launcher= new GameScreen2();
       new Game(this, launcher);
        launcher.start(this);
    }
     protected void pauseApp() {

         GameState.saveToStore();
        super.pauseApp();
         GameScreen2.setPaused(true);
    }

    protected void destroyApp(boolean param) throws MIDletStateChangeException {
        GameState.saveToStore();
        super.destroyApp(param);
    }
}
