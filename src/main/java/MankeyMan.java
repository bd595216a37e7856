import javax.microedition.midlet.MIDletStateChangeException;

public class MankeyMan extends GameMidlet {
    /**
     * The canvas is handed to the Game before start, so it is wired up before it begins running.
     */
    public MankeyMan() {
      GameScreen2 canvas= new GameScreen2();
       new Game(this, canvas);
        canvas.start(this);
    }
     protected void pauseApp() {

         // Progress is saved before pausing and before destroying, so an interruption in either
         // case writes state first.
         GameState.saveToStore();
        super.pauseApp();
         GameScreen2.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameState.saveToStore();
        super.destroyApp(unconditional);
    }
}
