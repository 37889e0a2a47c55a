/*
 * Each run flags and refreshes its AdView through AdView's static helpers, then schedules a new
 * instance, since a TimerTask runs only once.
 */
import java.util.TimerTask;

final class AdRefreshTask extends TimerTask {
	
	private final AdView adView;

    AdRefreshTask(AdView adView) {
        this.adView = adView;
    }

    public final void run() {
    	AdView.setRefreshFlag(adView, true);
    	AdView.refreshAd(adView);
    	// reschedule itself for the next refresh
    	AdView.getTimer(adView).schedule(new AdRefreshTask(adView), AdView.getRefreshDelay(adView));
    }
	
}
