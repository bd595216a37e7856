final class Layout
{
  public int slot;
  public int imageId;
  public int anchor;
  public int depth;
  public Point2 position;
  public int transform;
  public boolean visible;
  public Rect region;
  
  public Layout(int slot, int imageId, int anchor, int transform, Point2 position, Rect region, int depth, boolean visible)
  {
    this.slot = slot;
    this.imageId = imageId;
    this.anchor = anchor;
    this.position = position;
    this.depth = depth;
    this.transform = transform;
    this.visible = visible;
    this.region = region;
  }
  
  /**
   * This form ignores its transform and visible arguments. The transform is always 0, the entry is
   * always visible, and it has no region.
   */
  public Layout(int slot, int imageId, int anchor, int ignoredTransform, Point2 position, int depth, boolean ignoredVisible)
  {
    this.slot = slot;
    this.imageId = imageId;
    this.anchor = anchor;
    this.position = position;
    this.depth = depth;
    this.transform = 0;
    this.visible = true;
    this.region = null;
  }
}
