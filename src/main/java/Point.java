/**
 * The copy constructor takes both coordinates; the empty one starts at 0, 0.
 */
final class Point
{
  public int pointX;
  public int pointY;
  
  public Point(int x, int y)
  {
    this.pointX = x;
    this.pointY = y;
  }
  
  public Point(Point other)
  {
    this.pointX = other.pointX;
    this.pointY = other.pointY;
  }
  
  public Point()
  {
    this.pointX = 0;
    this.pointY = 0;
  }
}
