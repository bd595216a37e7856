/**
 * Point2 subclass whose three constructors forward to Point2's matching constructors.
 */
final class Point extends Point2
{

  public Point(int x, int y)
  {
    super(x, y);
  }
  
  public Point(Point other)
  {
    super(other);
  }
  
  public Point()
  {
  }
}
