/**
 * Base for game objects whose state lives in the public data array: copyOut and copyIn move its
 * first dataLength ints to or from a flat array at an offset and return that count, so callers can
 * advance the offset. The lifecycle hooks are empty defaults; remove sets the top flag bit, flags
 * the main scene and detaches children.
 */
abstract class Entity {
   protected int dataLength;
   public int[] data;
   private int flags;

   public final int copyOut(int[] target, int offset) {
      for(int i = 0; i < this.dataLength; ++i) {
         target[i + offset] = this.data[i];
      }

      return this.dataLength;
   }

   public void onStart() {
   }

   public final int copyIn(int[] source, int offset) {
      for(int i = 0; i < this.dataLength; ++i) {
         this.data[i] = source[i + offset];
      }

      return this.dataLength;
   }

   public void onTurnEnd() {
   }

   public void onTick() {
   }

   public void onRelease() {
   }

   // The top bit of flags marks the entity as removed.
   public void remove() {
      this.flags |= -2147483648;
      GameState.mainScene.setFlag(1073741824);
      BattleScene.removeChildren(this);
   }

   public final boolean isRemoved(int flag) {
      boolean marked;
      if((this.flags & -2147483648) != 0) {
         marked = true;
      } else {
         marked = false;
      }

      return marked;
   }

   public final void setPriority(int priority) {
      // Priority lives in data slot 3; the scene is flagged only when one exists.
      this.data[3] = priority;
      if(GameState.mainScene != null) {
         GameState.mainScene.setFlag(536870912);
      }

   }
}
