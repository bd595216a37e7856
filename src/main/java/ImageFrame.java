/*
 * Pairs an image with a frame number in two public, mutable fields.
 */
import javax.microedition.lcdui.Image;

final class ImageFrame
{
  public Image image;
  public int frame;
  
  public ImageFrame(Image image, int frame)
  {
    this.image = image;
    this.frame = frame;
  }
}
