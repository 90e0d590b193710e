/*
 * Pairs an AWT image with its caption text, both stored unchanged.
 */
import java.awt.Image;

public class ImageWithCaption {
	public Image image;
	public String text;
	
	public ImageWithCaption(Image img, String caption) {
		this.image = img;
		this.text = caption;
	}
}
