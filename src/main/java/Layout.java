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
   * This form ignores its delay and active arguments. delay is always 0, active is always true,
   * and owner is null.
   */
  public Layout(int originX, int originY, int speed, int ignoredDelay, Point2 position, int life, boolean ignoredActive)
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
