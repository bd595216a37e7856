final class Layout
{
  public int originX;
  public int originY;
  public int speed;
  public int life;
  public Point2 position;
  public int delay;
  public boolean active;
  public Rect owner;
  
  public Layout(int originX, int originY, int speed, int delay, Point2 position, Rect owner, int life, boolean active)
  {
    this.originX = originX;
    this.originY = originY;
    this.speed = speed;
    this.position = position;
    this.life = life;
    this.delay = delay;
    this.active = active;
    this.owner = owner;
  }
  
  /**
   * This form ignores its transform and visible arguments. The transform is always 0, the entry is
   * always visible, and it has no region.
   */
  public Layout(int originX, int originY, int speed, int ignoredTransform, Point2 position, int life, boolean ignoredVisible)
  {
    this.originX = originX;
    this.originY = originY;
    this.speed = speed;
    this.position = position;
    this.life = life;
    this.delay = 0;
    this.active = true;
    this.owner = null;
  }
}
