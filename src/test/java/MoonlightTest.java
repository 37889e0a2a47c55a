/*
 * Drives the moonlight MIDlet end to end. startPhone opens two loopback ad proxies on free ports,
 * one answering normally and one failing three network hosts, and points HTTP at the first. It
 * then records every emulator message and boots the Headless phone. Tests drive the app through
 * start, press and key events, then poll the current screen or the message list through await,
 * activationForm and awaitMessage. t5 and t7 switch the proxy port and restore it in finally, so
 * later tests keep the working proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's Headless phone, with its record store in memory for this JVM
 * and the ad stand-in (stubs/AdServer) as HTTP proxy. The tests run in order: each goes on from the
 * trial state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoonlightTest {

	private static String adPort;
	private static String failingPort;
	/**
	 * Filled by the emulator's listener while tests read it, so it is a thread-safe list. URL
	 * requests reach the tests only as these message texts.
	 */
	private static final List<String> messages = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startPhone() throws Exception {
		adPort = freePort();
		failingPort = freePort();
		AdServer.main(new String[] {adPort});
		// This proxy answers 503 for these three hosts and serves everything else like the first,
		// so only BuzzCity still yields an ad through it.
		AdServer.main(new String[] {failingPort, "ad.qwapi.com", "adfonic.net", "www.mojiva.com"});
		// Set before the phone boots, so the MIDlet's first ad fetch already goes through the
		// working proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", adPort);
		// Registered before Headless.main so that no message from startup is missed.
		Message.addListener((level, title, text, e) -> messages.add(text));
		Headless.main(new String[] {"--appclassloader", "system", "moonlight"});
	}

	@Test
	public void t1_mainCanvasShowsAdAndRefreshesIt() throws Exception {
		AdView view = (AdView) await(d -> d instanceof AdView);
		// Waits up to 5 s (100 × 50 ms) for the first fetch.
		for (int i = 0; i < 100 && view.ad == null; i++) Thread.sleep(50);
		AdEntry first = view.ad;
		assertNotNull(first.image);
		// Waits up to 15 s (300 × 50 ms), longer than the view's 10 s refresh delay, for a new
		// entry.
		for (int i = 0; i < 300 && view.ad == first; i++) Thread.sleep(50);
		// Compares click URLs because each proxy page carries a new running number, so a real
		// refresh changes the URL.
		assertNotEquals(first.clickUrl, view.ad.clickUrl);

		AdEntry shown = view.ad;
		// The view passes clickUrl to platformRequest, which the emulator reports as a message.
		access().keyPressed(view.getKeyCode(Canvas.FIRE));
		awaitMessage(shown.clickUrl);
	}

	@Test
	public void t2_eightTrialStartsThenActivationForm() throws Exception {
		// t1 was the first start, so runs 2 to 8 use up the eight trial starts and the ninth start
		// must show the Activation form.
		for (int run = 2; run <= 8; run++) {
			start();
			await(d -> d instanceof AdView);
		}
		start();
		Form form = activationForm();
		// Form layout the tests rely on: item 0 is the ad, item 1 the notice text, item 2 the code
		// field.
		assertNotNull(((ImageItem) form.get(0)).getImage());
		assertEquals("Like this product? Please download again to have more free try or support us.",
				((StringItem) form.get(1)).getText());
	}

	@Test
	public void t3_activateRejectsWrongCodes() throws Exception {
		start();
		Form form = activationForm();
		TextField code = (TextField) form.get(2);
		// "123" fails the length rule, while "12345678" has the right length but is not a valid
		// code.
		code.setString("123");
		press("Activate");
		await(d -> d instanceof Alert && ((Alert) d).getString().equals("Activation Code should be 8 digits"));
		// The alert must return to the same form before the second attempt.
		await(d -> d == form);
		code.setString("12345678");
		press("Activate");
		await(d -> d instanceof Alert && ((Alert) d).getString().equals("Invalid activation code"));
		// A rejected code leaves the trial over, so a restart still shows the form.
		start();
		activationForm();
	}

	@Test
	public void t4_exitEndsMidlet() throws Exception {
		start();
		activationForm();
		press("Exit");
		// Polls until the emulator's current MIDlet is no longer this one.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == moonlight.midlet; i++) Thread.sleep(50);
		assertNotEquals(moonlight.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void t5_noAdAsksForInternetAccess() throws Exception {
		// A free port with nothing listening makes every ad fetch fail, so the form gets no image
		// item.
		System.setProperty("http.proxyPort", freePort());
		try {
			start();
			Form form = activationForm();
			assertFalse(form.get(0) instanceof ImageItem);
			assertEquals("Please allow internet access.", ((StringItem) form.get(1)).getText());
		} finally {
			System.setProperty("http.proxyPort", adPort);
		}
	}

	@Test
	public void t6_fetchAdAnswersFromEachNetwork() {
		Set<String> networks = new HashSet<>();
		for (int i = 0; i < 60 && networks.size() < 3; i++) {
			// Calls the loader directly, with no screen involved.
			AdEntry ad = AdLoader.fetchAd("ML", 0);
			assertNotNull(ad.image);
			String network = ad.clickUrl.replaceAll(".*/(click\\?ad=)?([a-z]+)-\\d+.*", "$2");
			assertTrue(ad.clickUrl, network.matches("qwapi|adfonic|mojiva"));
			networks.add(network);
		}
		assertEquals(3, networks.size());
	}

	@Test
	public void t7_failingNetworksFallBackToBuzzCity() {
		// The three networks now answer 503.
		System.setProperty("http.proxyPort", failingPort);
		try {
			AdEntry ad = AdLoader.fetchAd("ML", 0);
			assertTrue(ad.clickUrl.startsWith("http://click.buzzcity.net/click.php"));
			assertNotNull(ad.image);
		} finally {
			System.setProperty("http.proxyPort", adPort);
		}
	}

	@Test
	public void t8_adLinkHandsClickUrlToPlatformAndRestartsTrial() throws Exception {
		start();
		Item ad = activationForm().get(0);
		// what the phone's Form does when the fire key selects the focused ad image
		Method select = Item.class.getDeclaredMethod("select");
		select.setAccessible(true);
		select.invoke(ad);
		awaitMessage(moonlight.adInfo.clickUrl);
		// Handing over the URL ends the MIDlet, and the next start shows AdView again, so the
		// trial has restarted.
		assertNotEquals(moonlight.midlet, MIDletBridge.getCurrentMIDlet());
		start();
		await(d -> d instanceof AdView);
	}

	private static String freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed on return so that the port
		// is free to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	/** Starts the MIDlet anew, as the phone does: a new moonlight, then startApp. */
	private static void start() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(moonlight.midlet).getDisplayAccess();
	}

	private static Displayable await(Predicate<Displayable> shown) throws InterruptedException {
		// Polls up to 5 s, then asserts with the current screen as the failure message.
		for (int i = 0; i < 100 && !shown.test(Display.getDisplay(moonlight.midlet).getCurrent()); i++)
			Thread.sleep(50);
		Displayable current = Display.getDisplay(moonlight.midlet).getCurrent();
		assertTrue(String.valueOf(current), shown.test(current));
		return current;
	}

	private static Form activationForm() throws InterruptedException {
		return (Form) await(d -> d instanceof Form && d.getTitle().equals("Activation"));
	}

	/** Chooses the current screen's command with that label. */
	private static void press(String label) {
		// Every command with a matching label is run, and no match does nothing.
		for (Object ui : access().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label))
				access().commandAction(command, access().getCurrent());
		}
	}

	private static void awaitMessage(String url) throws InterruptedException {
		// The emulator reports a platformRequest with this text followed by the URL.
		String expected = "MIDlet requests that the device handle the following URL: " + url;
		for (int i = 0; i < 100 && !messages.contains(expected); i++) Thread.sleep(50);
		assertTrue(messages.toString(), messages.contains(expected));
	}
}
