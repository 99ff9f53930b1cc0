import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class YTDownloader extends MIDlet implements CommandListener {

	private final Form form = new Form("YTDownloader");

	final TextField link = new TextField("Ссылка", "", 512, TextField.URL);

	final StringItem status = new StringItem(null, "");

	final Command video = new Command("Видео", Command.SCREEN, 1);

	final Command audio = new Command("Аудио", Command.SCREEN, 2);

	/**
	 * Builds the form: the link, the quality and the status, with the three commands.
	 */
	public YTDownloader() {
		this.form.append(this.link);
		this.form.append(new QualitySetting());
		this.form.append(this.status);
		this.form.addCommand(this.video);
		this.form.addCommand(this.audio);
		this.form.addCommand(new Command("Выход", Command.EXIT, 3));
		this.form.setCommandListener(this);
	}

	protected final void startApp() {
		Display.getDisplay(this).setCurrent(this.form);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void commandAction(Command c, Displayable d) {
		String url = this.link.getString();
		if (c == this.video) {
			// The video id is the value of the link's v= parameter, empty when there is none.
			int start = url.indexOf("v=") + 2;
			int end = url.indexOf('&', start);
			// For "...watch?v=abc&t=5", start is just past "v=" and end is at '&', giving "abc".
			// With no "v=", indexOf gives -1, so start is 1 and fails start < 2.
			String videoId = start < 2 ? "" : url.substring(start, end < 0 ? url.length() : end);
			new VideoFetchTask(this, url, videoId).start();
		} else if (c == this.audio) {
			new AudioFetchTask(this, url).start();
		} else {
			this.notifyDestroyed();
		}
	}

	/**
	 * Shows the text in the status line; audio tells which task reports it.
	 */
	static void setStatus(YTDownloader downloader, String text, boolean audio) {
		downloader.status.setText(text);
	}

	/**
	 * Shows the text in an error alert over the form.
	 */
	static void showError(YTDownloader downloader, String text) {
		// The alert returns to the form when dismissed.
		Display.getDisplay(downloader).setCurrent(new Alert("Ошибка", text, null, AlertType.ERROR), downloader.form);
	}

	/**
	 * Appends the page, url-encoded, as the value of the form's html field.
	 */
	static void urlEncode(YTDownloader downloader, String page, FormPostStream fps) throws IOException {
		byte[] bytes = page.getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			// Only ASCII letters and digits pass as they are; every other byte, including spaces
			// and each byte of a multibyte UTF-8 character, becomes %xx.
			if ((b >= '0' && b <= '9') || (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')) {
				fps.write(b);
			} else {
				// Adding 256 always gives three hex digits, so substring(1) keeps two with a
				// leading zero: 10 gives "10a", then "0a".
				fps.write(("%" + Integer.toHexString(b + 256).substring(1)).getBytes());
			}
		}
	}

	/**
	 * The video server's reply to the posted form; throws while there is none.
	 */
	static byte[] readBytes(ByteArrayOutputStream reply) throws IOException {
		// An empty reply counts as no reply.
		if (reply.size() == 0) {
			throw new IOException("No reply");
		}
		return reply.toByteArray();
	}

	/**
	 * Copies the body of the connection's reply into out and closes the connection.
	 */
	static void copy(HttpConnection hc, OutputStream out) throws IOException {
		InputStream in = hc.openInputStream();
		byte[] buffer = new byte[10240];
		int n;
		// read gives -1 only at the end of the stream; a read of 0 bytes just loops again.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		hc.close();
	}

	/**
	 * Saves the url's body in the first file root as title.mp4, or under the url's last segment
	 * when the title is empty.
	 */
	void startDownload(String url, String title) {
		String name = title.length() > 0 ? title + ".mp4" : url.substring(url.lastIndexOf('/') + 1);
		try {
			HttpConnection hc = (HttpConnection) Connector.open(url);
			// Root names from listRoots end in '/', so the name is appended directly.
			FileConnection fc = (FileConnection) Connector.open("file:///" + FileSystemRegistry.listRoots().nextElement() + name);
			if (fc.exists()) {
				// create throws IOException on an existing file, so an old file is removed first.
				fc.delete();
			}
			fc.create();
			OutputStream out = fc.openOutputStream();
			YTDownloader.copy(hc, out);
			out.close();
			YTDownloader.setStatus(this, fc.getURL(), title.length() == 0);
			fc.close();
		} catch (IOException e) {
			YTDownloader.showError(this, "Не удалось сохранить файл: " + e.getMessage());
		}
	}
}
