/*
 * Fetches a banner ad and keeps a trial-run counter for the app. fetchAd picks one of three ad
 * servers at random, downloads the HTML with fetchPage, cuts the click link and image address out
 * of the markup with the matching parser, and loads the image with loadImage; any exception
 * switches to a fixed fallback ad. The trial methods share one record store holding a single
 * record of the form code:status-count, which saveTrialRecord rewrites by deleting and recreating
 * the store. Diagnostics go to a static text buffer through log.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AdLoader {
	
	private static StringBuffer log = new StringBuffer();
	private static Random random = new Random();
	private static boolean debugEnabled = false;
	
	private static void log(String text) {
		log.append(text + "\n");
	}

	/**
	 * Expects an anchor whose href directly wraps an img tag: the link starts six characters past
	 * href= to skip the opening quote and ends one character before ><img to drop the closing
	 * quote. An index error is rethrown as a plain Exception so fetchAd uses the fallback ad.
	 */
	private static AdEntry parseQwapiAd(String page) throws Exception {
		String strClickURL=null;
		String strImg = null;
		Image img = null;
		
		try {
			strClickURL = page.substring(page.indexOf("href=")+6, page.indexOf("><img")-1);
			// unescape "&amp;" to "&"
			StringBuffer sb = new StringBuffer();
			// Copies the text between matches and writes a single & for each entity, e.g.
			// a=1&amp;b=2 becomes a=1&b=2; pos then jumps past the five-character entity.
			int pos = 0;
			int found = strClickURL.indexOf("&amp;");
			while (found != -1) {
				sb.append(strClickURL.substring(pos, found)).append("&");
				pos = found + "&amp;".length();
				found = strClickURL.indexOf("&amp;", pos);
			}
			sb.append(strClickURL.substring(pos, strClickURL.length()));
			strClickURL = sb.toString();
			strImg = null;
			// A location= parameter, when present, gives the image address; otherwise the img src
			// value is used, starting ten characters in to skip its quote.
			if (page.indexOf("location=")!=-1)
				strImg = page.substring(page.indexOf("location=")+9, page.indexOf(" alt")-1);
			else
				strImg = page.substring(page.indexOf("<img src=")+10, page.indexOf(" alt")-1);			
			log("clickURL=" + strClickURL);
			log("strImg=" + strImg);
			
			img = loadImage(strImg);
			
		} catch(StringIndexOutOfBoundsException e) {
			throw new Exception("StringIndexOutOfBoundsException");
        }
		return new AdEntry(strClickURL, img);  
	}

	/**
	 * Same link rule as the first parser; the image runs from just past src=" up to the next
	 * quote.
	 */
	private static AdEntry parseAdfonicAd(String page) throws Exception {
		String strClickURL=null;
		String strImg = null;
		Image img = null;
		
		try {
			strClickURL = page.substring(page.indexOf("href=")+6, page.indexOf("><img")-1);
			strImg = null;
			int start = page.indexOf("src=") + 5;
			int end = page.indexOf("\"", start + 1);
			strImg = page.substring(start, end);
			log("clickURL=" + strClickURL);
			log("strImg=" + strImg);
			
			img = loadImage(strImg);
			
		} catch(StringIndexOutOfBoundsException e) {
			throw new Exception("StringIndexOutOfBoundsException");
        }
		return new AdEntry(strClickURL, img);  
	}
	
	/**
	 * Here the link ends two characters before ><img. If extraction throws but an href exists, the
	 * catch block takes only the link, up to the quote closing href, and pairs it with a fixed
	 * image; with no href the failure is rethrown.
	 */
	private static AdEntry parseMojivaAd(String page) throws Exception {
		String strClickURL=null;
		String strImg = null;
		int hrefIndex = -1;
		int linkEnd = -1;
		int srcIndex = -1;
		int srcEnd = -1;
		
		Image image = null;
		
		try {
			hrefIndex = page.indexOf("href=");
			linkEnd = page.indexOf("><img");
			strClickURL = page.substring(hrefIndex + 6, linkEnd - 2);
	
			srcIndex = page.indexOf("src=");
			srcEnd = page.indexOf("\"", srcIndex+6);
			strImg = page.substring(srcIndex + 5, srcEnd);
		
			log("clickURL=" + strClickURL);
			log("strImg=" + strImg);
			
			image = loadImage(strImg);
			
		} catch (StringIndexOutOfBoundsException e) {
			log(hrefIndex + " " + linkEnd + " " + srcIndex + " " + srcEnd);
			
			if (hrefIndex == -1)
				throw new Exception("StringIndexOutOfBoundsException");
	
			// no image link found: take the link up to the closing quote and use a default image
			linkEnd = page.indexOf("\"", hrefIndex+6);
			log("linkEnd=" + linkEnd);
			strClickURL = page.substring(hrefIndex + 6, linkEnd);
			log("clickURL=" + strClickURL);
			strImg = "http://www.adhost.example/mojiva.gif";
			image = loadImage(strImg);
		
		}
		return new AdEntry(strClickURL, image);  
		
	}
	
	/**
	 * If the image load fails the error is only logged and null is returned, so fetchAd can return
	 * null.
	 */
	private static AdEntry loadFallbackAd() {
		String strClickURL;
		String strImg;
		strClickURL = "http://click.buzzcity.net/click.php?partnerid=YOUR_BUZZCITY_PARTNER_ID";
		strImg = "http://ads.buzzcity.net/show.php?partnerid=YOUR_BUZZCITY_PARTNER_ID";
		
		AdEntry ad = null;
		try {
			Image image = loadImage(strImg);
			ad = new AdEntry(strClickURL, image);
		} catch (Exception e) {
			log(e.toString());
		}
		return ad;
	}
	
	/**
	 * Returns the parsed ad, or the fallback ad when fetching or parsing throws; the result is
	 * null only when the fallback image fails too.
	 */
	public static AdEntry fetchAd(String requestId, int height){
		String urlName = "";
		
		String platform = System.getProperty("microedition.platform");
		if (platform == null || platform.length() == 0) platform = "J2ME";
		// One of 1, 2 or 3, each matching a server case below.
		int adSelect = randomInt(1, 3);
		log("adSelect = " + adSelect);
		switch (adSelect) {
		case 1:
			urlName = "http://ad.qwapi.com/adserver/render?ua=" + platform +  
				"&pid=YOUR_QWAPI_PUBLISHER_ID&sid=YOUR_QWAPI_SITE_ID&adm=b";
			break;
		case 2:
			urlName = "http://adfonic.net/js/YOUR_ADFONIC_SLOT_ID?r.id=" + requestId;
			break;
		case 3:
			urlName = "http://www.mojiva.com/adstatic.php?site=YOUR_MOJIVA_SITE_ID&zone=YOUR_MOJIVA_ZONE_ID&adstype=2&ua=" + platform; 
			break;
		}
		String page = null;
		AdEntry ad = null;
		try {
			log("urlName = " + urlName);
			page = fetchPage(urlName);
			log(page);
			
			// Exceptions from the chosen parser, like those from fetchPage, land in the catch
			// below.
			if (adSelect == 1) 
				ad = parseQwapiAd(page);
			
			if (adSelect == 2) 
				ad = parseAdfonicAd(page);
			
			if (adSelect == 3) 
				ad = parseMojivaAd(page);
			
		} catch (Exception e) {
			log(e.toString());
			log("use BuzzCity");
			ad = loadFallbackAd();
		}
		
		
		return ad;
	}
	
	/**
	 * Turns an activation code into the digits the user must enter: the first two characters are
	 * dropped and each remaining character c gives (c % 8 + c / 10) % 10. For 'A' (65) that is (1
	 * + 6) % 10 = 7; for 'Z' (90) it is (2 + 9) % 10 = 1. Eight letters give eight digits.
	 */
	public static String decodeDigits(String input) {
		char strextract[] = input.substring(2).toCharArray();
		int a,b,num[];
		num = new int[strextract.length];
		String restr = "";
		for (int i = 0; i < strextract.length; i++) {
			a = strextract[i];
			b = a%8 + a/10;
			num[i] = b-b/10*10;
			restr += String.valueOf(num[i]);
			
		}
		return restr;
	}
	
	/**
	 * Record id 1 is split at the first ':' and '-'. Any record count other than one counts as a
	 * first run: a new code of ML plus eight random capitals is saved with status ######## and
	 * count 1. A status other than ######## means activated and leaves OK. Any exception, such as
	 * a record over 100 bytes, is logged and OK returned.
	 */
	public static String checkTrialStatus(boolean updateRMS) {
		// Reads the trial record from RMS.
		//  Returns "OK" when no trial record existed yet or the product is activated,
		//  "TRIAL" while trial runs remain (counted when updateRMS is set),
		//  otherwise the activation code.
		String readRMSOK = "OK";
		try {
			byte []b = new byte[100];		
			int len;
			String str, strData;
			
			RecordStore rms;
			rms = RecordStore.openRecordStore("MoonLight", true);				
			if (rms.getNumRecords()!=1) {
				//No Access Code found in RMS
				char ch[] = new char[26];
				// Fills ch with 'A' to 'Z' so randomInt(0, 25) can pick any capital letter.
				for (int i=0; i<ch.length; i++) ch[i] = (char)(65+i);
				char ac[] = new char[8];
				for (int i =0; i<ac.length; i++) ac[i] = ch[randomInt(0,25)];
				String activationCode = "ML"+new String(ac);
				strData = "########";
				int frequency = 0;
				rms.closeRecordStore();

				//Write a record to notify this device is a trial 
				saveTrialRecord(activationCode, strData, 1);
				decodeDigits(activationCode);
			}else{				
				len = rms.getRecord(1, b, 0);
				str = new String(b, 0, len);
				int i_1 = str.indexOf(":");
				int i_2 = str.indexOf("-");
				String activationCode = str.substring(0, i_1);
				strData = str.substring(i_1+1, i_2);	
				int frequency = Integer.parseInt(str.substring(i_2+1));
				rms.closeRecordStore();
				
				if (strData.equals("########")) {
					// The first run stores count 1 and returns OK; launches two to eight raise the
					// count to 8 and return TRIAL, so the ninth launch gets the activation code.
					if (frequency >= 8) {
						readRMSOK = activationCode;
					} else {
						if (updateRMS) {
	                        frequency++;
	                        saveTrialRecord(activationCode, strData, frequency);
							readRMSOK = "TRIAL";
						} else {
							readRMSOK = activationCode;
						}
					}
				}
			}
		} catch (Exception e) { log(e.toString());}
		
		log("readRMSOK return: " + readRMSOK);
		return readRMSOK;
	}
	
    /**
     * Deleting and recreating the store leaves exactly one record, so addRecord gives it id 1, the
     * id the readers use. A failed delete is only logged. Readers split at the first ':' and '-',
     * so the code may contain neither and the status no '-'.
     */
    public static void saveTrialRecord(String activationCode, String strActuralStatus, int frequency) {
        try {
            //save the trial data
            String strRecord;
            String DB = "MoonLight";
            // listRecordStores returns null when this suite owns no record stores, so the delete
            // is skipped then.
            if (RecordStore.listRecordStores() != null)									
            {
                try {
                    RecordStore.deleteRecordStore(DB);
                } catch (Exception e) {
                	log(e.toString());
                }
            }
            RecordStore rms = RecordStore.openRecordStore("MoonLight", true);
            strRecord = activationCode + ":" + strActuralStatus + "-" + frequency;
            byte []record = strRecord.getBytes();
            rms.addRecord(record, 0, record.length);
            rms.closeRecordStore();
        } catch (Exception e) { log(e.toString()); }
    }

    /**
     * An activated record is left unchanged; after a reset to count 0, eight more
     * checkTrialStatus(true) calls return TRIAL before the code is demanded.
     */
    public static void resetTrialRecord() {
        // Resets the trial counter of a not yet activated record to 0
        try {
            byte []b = new byte[100];				
            int len;
            String str, strData;

            RecordStore rms;
            rms = RecordStore.openRecordStore("MoonLight", true);				
            if (rms.getNumRecords()==1) {
                len = rms.getRecord(1, b, 0);
                str = new String(b, 0, len);
                int i_1 = str.indexOf(":");
                int i_2 = str.indexOf("-");
                String activationCode = str.substring(0, i_1);
                strData = str.substring(i_1+1, i_2);	
                int frequency = Integer.parseInt(str.substring(i_2+1));
                rms.closeRecordStore();
                if (strData.equals("########")) {
                    //Update to default value
                    saveTrialRecord(activationCode, strData, 0);
                }
            }
        } catch (Exception e) { log(e.toString()); }
    }

    /**
     * Accepts status 200 or 302. A known length is read with one readFully into an exact array;
     * otherwise bytes are read one at a time until EOFException. The stream and connection are
     * closed in finally even if decoding throws.
     */
    private static Image loadImage(String url) throws IOException {
		Image img = null;
		HttpConnection httpConnection = null;
		DataInputStream dataInputStream = null;
		
		try {
			// open connection
			httpConnection = (HttpConnection) Connector.open(url);
	
			// check HTTP status
			int rc = httpConnection.getResponseCode();
			if (rc != HttpConnection.HTTP_OK && rc != HttpConnection.HTTP_MOVED_TEMP) {
				throw new IOException("HTTP Response Code = " + rc);
			}
	
			int length = (int) httpConnection.getLength();
			String type = httpConnection.getType();
			log("loadImage status=" + rc + " type=" + type + " len=" + length);
			if (type.equals("image/png") || type.equals("image/jpeg"))
				;
			
			dataInputStream = httpConnection.openDataInputStream();
			if (length > 0) {
				byte[] imgData = new byte[length];
				dataInputStream.readFully(imgData);
				img = Image.createImage(imgData, 0, imgData.length);
			} else {
				// unknown length: read byte by byte until end of stream
				byte bt = 0;
				int count = 0;
				byte[] imgData = new byte[40960];
				while (true) {
					try {
						bt = dataInputStream.readByte();
					} catch (EOFException e) {
						break;
					}
					// The buffer doubles when full, keeping the bytes read so far; a 50,000-byte
					// image grows it once, from 40,960 to 81,920 bytes.
					if (count == imgData.length) {
						byte[] larger = new byte[imgData.length * 2];
						System.arraycopy(imgData, 0, larger, 0, count);
						imgData = larger;
					}
					imgData[count++] = bt;
				} 
				log("count=" + count);

				img = Image.createImage(imgData, 0, count);
			}
		} finally {
			if (dataInputStream != null) dataInputStream.close();
			if (httpConnection != null) httpConnection.close();			 
		}
		return img;
	}
	
	/**
	 * Accepts only status 200 and decodes the whole body as UTF-8, one character at a time.
	 */
	private static String fetchPage(String url) throws IOException {
		HttpConnection httpConnection = null;
		InputStreamReader isr = null;
		
		try {
			// open connection
			httpConnection = (HttpConnection) Connector.open(url);
	
			// check HTTP status
			int rc = httpConnection.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP Response Code = " + rc);
			}
	
			String type = httpConnection.getType();
			log("type = " + type);
	
			if (type.indexOf("text/html") != -1)
			;
	
			isr = new InputStreamReader(httpConnection.openInputStream(), "UTF-8");
			StringBuffer b = new StringBuffer();
			int ch;
			while ((ch = isr.read()) >= 0)
				b.append((char)ch);
			String output = b.toString();
			log("strLength=" + output.length());
	
			return output;
		} finally {
			if (isr != null) isr.close();
			if (httpConnection != null) httpConnection.close();
		}
	}
	
	/**
	 * Gives min to max inclusive: the magnitude of a random int modulo the range size, plus min;
	 * for (1, 3) the remainder 0 to 2 becomes 1 to 3.
	 */
	private static int randomInt(int min, int max) {
        int rand = random.nextInt();
        if (rand < 0) rand = -rand;
        return rand % (max + 1 - min) + min;
    }


}
