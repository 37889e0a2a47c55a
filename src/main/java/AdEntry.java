import javax.microedition.lcdui.Image;

public final class AdEntry {
	
	public Image image;
    public String clickUrl;
    
	public AdEntry(String url1, Image image1) {
		clickUrl = url1;
		image = image1;
	}
}
