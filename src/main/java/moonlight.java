/*
 * MIDlet entry point that gates the main AdView canvas behind the trial counter. startApp counts
 * the launch with checkTrialStatus(true); OK or TRIAL opens the canvas, while anything else is the
 * activation code, kept in the static activationStatus. In that case an activation form shows a
 * clickable ad from fetchAd, stored in adInfo, and an eight-digit field. Clicking the ad resets
 * the trial counter, opens the ad link and exits; the Activate command compares the input with the
 * digits derived from the code.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class moonlight extends MIDlet implements CommandListener, ItemCommandListener {
	
	private static Display display;
	
	public static MIDlet midlet;
	
	private AdView mainCanvas;
	private static Form infoForm;
	private Form activationForm;
	private TextField input;
	
	private static String activationStatus;
	
	public static AdEntry adInfo = null;
	
	 private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);
	 private Command activateCommand = new Command("Activate", Command.ITEM, 2);
	 private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	 
	 public moonlight() {
		 midlet = this;
		 infoForm = new Form("INFO");
		 infoForm.addCommand(exitCommand);
		 infoForm.setCommandListener(this);
		 
	     display = Display.getDisplay(this);
	 }
	 
	 /**
	  * Pauses the application.
	  */
	 protected void pauseApp() {
	 }
	 
	 /**
	  * Starts the application.
	 */
	 public void startApp() {
		 
	 	display = Display.getDisplay(this);
	     	
	     activationStatus = AdLoader.checkTrialStatus(true);
	     
	     // Reference comparison matches because checkTrialStatus returns these same interned
	     // literals; any other value is the activation code.
	     if (activationStatus == "OK" || activationStatus == "TRIAL" ) {
	    	//Main Canvas Program
			mainCanvas = new AdView(display, this);
			display.setCurrent(mainCanvas);
	     } else {
	    	// The activation code is sent as the ad request id; a null result means no image could
	    	// be loaded, and the form then asks for internet access.
	    	adInfo = AdLoader.fetchAd(activationStatus, 0); 
	    	
	    	activationForm = new Form("Activation");

	    	if (adInfo != null) {
				 ImageItem img = new ImageItem(null, adInfo.image, ImageItem.LAYOUT_CENTER, null, ImageItem.HYPERLINK);
				 img.setItemCommandListener(this);
				 img.setDefaultCommand(adLinkCommand);
				 activationForm.append(img);
	    	}
	    	activationForm.append("Like this product? Please download again to have more free try or support us.");
	    	if (adInfo == null)
	    		activationForm.append("Please allow internet access.");
	    	// Eight numeric characters match the eight digits that decodeDigits derives from an ML
	    	// code.
	    	input = new TextField("Activation Code", "", 8, TextField.NUMERIC);
	    	activationForm.append(input);
	    	activationForm.addCommand(activateCommand);
    		activationForm.addCommand(exitCommand);
    		activationForm.setCommandListener(this);
	    	display.setCurrent(activationForm);
	    	}
	 }
	 
	 /**
	  * Releases the display.
	  */
	 public void destroyApp(boolean unconditional) {
		 display = null;
		 System.gc();
	 }
	 
	 public void commandAction(Command comm, Item item) {	 
		 if (comm == adLinkCommand) {
			try {
				// Resetting the count grants eight more trial launches; a failing platformRequest
				// is ignored and the app exits either way.
				AdLoader.resetTrialRecord();
				platformRequest(adInfo.clickUrl);
			} catch(Exception e)  {}
			destroyApp(true);
			notifyDestroyed();
		}
	 }
	 
	 /**
	  * Reacts to a menu command.
	  * If the Exit command was selected, the application is stopped.
	 */
	 public void commandAction(Command comm, Displayable disp) {
		if (comm == activateCommand) {
			String strLicenseCodeInput = null;
			String encodeactivationStatus;
			boolean activateOK = true;
			
			if(input.size()!=8) {
				Alert activateFailAlert = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
				activateFailAlert.setTimeout(3000);
				display.setCurrent(activateFailAlert);
				return;
			}			
			
			strLicenseCodeInput = input.getString();
			encodeactivationStatus = AdLoader.decodeDigits(activationStatus);
			if (strLicenseCodeInput.equals(encodeactivationStatus)) {
				// Storing the digits as status replaces ########, so later checkTrialStatus calls
				// return OK.
				AdLoader.saveTrialRecord(activationStatus, encodeactivationStatus, 8);
				activateOK = true;
			} else activateOK = false;
				

			if (activateOK) {
				mainCanvas = new AdView(display, this);
				display.setCurrent(mainCanvas);
				
			} else {
				Alert activateFailAlert = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);
				activateFailAlert.setTimeout(2000);
				display.setCurrent(activateFailAlert);
			}
		} else if (comm == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}
	}
}
