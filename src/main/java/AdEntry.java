/*
 * Holds one ad's downloaded image and the URL opened when it is clicked.
 */
import javax.microedition.lcdui.Image;

public final class AdEntry {
	
	public Image image;
    public String clickUrl;
    
	public AdEntry(String clickUrl, Image image) {
		this.clickUrl = clickUrl;
		this.image = image;
	}
}
