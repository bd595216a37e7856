/*
 * Holds one image; the constructor discards its second argument.
 */
import javax.microedition.lcdui.Image;

final class FrameImage {

	public Image image;

	public FrameImage(Image img, int unused) {
		this.image = img;
	}
}
