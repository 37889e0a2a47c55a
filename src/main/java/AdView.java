/*
 * Shows one ad image centred on a white canvas and opens its click URL when the fire key is
 * pressed. The constructor schedules an AdRefreshTask on the view's own timer. The static methods
 * expose the timer, the delay and the flag. refreshAd replaces the ad only when the flag is set,
 * then clears the flag and repaints.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas: shows the current ad banner and fetches a new one on a timer (AdRefreshTask).
 */
public class AdView extends Canvas {
	
	private MIDlet midlet;
	private Timer timer = new Timer();
	private int refreshDelay = 10000;
	private boolean refreshFlag = false;
	
	AdEntry ad = null;
	
	public AdView(Display display, MIDlet midlet) {
		this.midlet = midlet;
		// fetch the first ad soon after start
		timer.schedule(new AdRefreshTask(this), 100);
	}
	
	static void setRefreshFlag(AdView adView, boolean flag) {
		adView.refreshFlag = flag;
	}
	
	static Timer getTimer(AdView adView) {
		return adView.timer;
	}
	
	static int getRefreshDelay(AdView adView) {
		return adView.refreshDelay;
	}
	
	/**
	 * Does nothing unless the flag was set to true beforehand. A second call without setting it
	 * again leaves the ad unchanged.
	 */
	static void refreshAd(AdView adView) {
		if (adView.refreshFlag) {
			adView.ad = AdLoader.fetchAd(AdLoader.checkTrialStatus(false), adView.getHeight());
			adView.refreshFlag = false;
			adView.repaint();
		}
	}
	
	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Until the first fetch, ad is null and only the white fill is drawn.
		if (ad != null)
			g.drawImage(ad.image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	protected void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == FIRE && ad != null) {
			try {
				// Any exception is swallowed, so a failed request leaves the view unchanged.
				midlet.platformRequest(ad.clickUrl);
			} catch (Exception e) {}
		}
	}
}
