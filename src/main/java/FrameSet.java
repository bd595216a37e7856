/**
 * Holds the given Frame array as one object, by reference.
 */
final class FrameSet {
   public Frame[] frames;

   public FrameSet(Frame[] frames, int count) {
      this.frames = frames;
   }
}
