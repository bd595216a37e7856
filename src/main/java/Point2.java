/**
 * Mutable integer x, y pair for screen positions; the copy constructor and copyFrom duplicate the
 * values, so a snapshot stays fixed when the source is later set.
 */
class Point2
{
    public int x;
    public int y;

    public Point2()
    {
        x = 0;
        y = 0;
    }

    public Point2(int x2, int y2)
    {
        x = x2;
        y = y2;
    }

    public Point2(Point2 point)
    {
        x = point.x;
        y = point.y;
    }

    public final void set(int nx, int ny)
    {
        x = nx;
        y = ny;
    }

    public final void copyFrom(Point2 point)
    {
        x = point.x;
        y = point.y;
    }
}
