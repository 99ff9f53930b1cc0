/*
 * Runs the MIDlet end to end in a headless MicroEmulator against a local server process. start
 * launches Servers, sends http through the proxy on port 8080, trusts its certificate for 8443,
 * then waits until the server answers and a screen is shown. Each test sets the quality and link,
 * calls the command listener directly, and run polls until an alert replaces the form or the
 * status holds a file URL. Saved files are read back from the emulator's filesystem folder under
 * the user's home.
 */
import static org.junit.Assert.assertEquals;

import java.net.Socket;
import java.nio.file.*;

import javax.microedition.lcdui.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class YTDownloaderTest {

	private static Process servers;

	private static YTDownloader midlet;

	private static final String WATCH = "http://localhost:8443/watch?v=";

	@BeforeClass
	public static void start() throws Exception {
		servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Servers.java").inheritIO().start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "8080");
		System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "YTDownloader" });
		midlet = (YTDownloader) MIDletBridge.getCurrentMIDlet();
		// Up to 100 tries 200 ms apart, about 20 seconds; the socket throws until the https server
		// listens, so the display check runs only after that, and after the last try the tests
		// start anyway.
		for (int i = 0; i < 100; i++, Thread.sleep(200)) {
			try {
				new Socket("localhost", 8443).close();
				if (Display.getDisplay(midlet).getCurrent() != null) {
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	@AfterClass
	public static void stop() {
		servers.destroy();
	}

	/** The saved file's name and first line, or the new alert's text. */
	private static String run(String link, int quality, Command command) throws Exception {
		Display display = Display.getDisplay(midlet);
		// Kept to compare by reference: showError sets an alert over the form, so any other
		// current screen means an error was shown.
		Object before = display.getCurrent();
		QualitySetting.instance.setSelectedIndex(quality, true);
		midlet.link.setString(link);
		// Clearing the status stops a file URL left by an earlier test from being taken as this
		// run's result.
		midlet.status.setText("");
		midlet.commandAction(command, null);
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			String saved = midlet.status.getText();
			if (display.getCurrent() != before) {
				return ((Alert) display.getCurrent()).getString();
			} else if (saved.startsWith("file:///")) {
				return saved.substring(saved.lastIndexOf('/') + 1) + " " + Files.readAllLines(Paths.get(System.getProperty("user.home"), ".microemulator/filesystem", saved.substring(8))).get(0);
			}
		}
		// Neither an alert nor a file URL appeared in 300 polls 100 ms apart, about 30 seconds.
		return "timeout";
	}

	@Test
	public void videoIsSavedInHighQuality() throws Exception {
		assertEquals("Kitten plays.mp4 /videoplayback/Kitten00001/22", run(WATCH + "Kitten00001", 0, midlet.video));
	}

	@Test
	public void mediumQualityTakesItag18() throws Exception {
		assertEquals("Big concert.mp4 /videoplayback/Concert0002/18", run(WATCH + "Concert0002", 1, midlet.video));
	}

	@Test
	public void ageRestrictedVideoIsSaved() throws Exception {
		assertEquals("18+ Night film.mp4 /videoplayback/NightFilm03/22", run(WATCH + "NightFilm03", 0, midlet.video));
	}

	@Test
	public void audioIsSavedUnderItsName() throws Exception {
		assertEquals("sound.m4a /videoplayback/Concert0002/sound.m4a", run("http://www.youtube.com/videoplayback/Concert0002/sound.m4a", 0, midlet.audio));
	}

	@Test
	public void errorsAreShown() throws Exception {
		assertEquals("Не удалось получить видео. Пожалуйста повторите попытку позже. ", run(WATCH + "Unknown0000", 0, midlet.video));
		assertEquals("Не удалось получить аудио. Пожалуйста повторите попытку позже.", run("", 0, midlet.audio));
	}
}
