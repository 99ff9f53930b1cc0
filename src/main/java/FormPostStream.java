import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class FormPostStream extends OutputStream {

	private static final String SERVER = "http://ytdownloader/video";

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	private final ByteArrayOutputStream reply;

	/**
	 * Collects a url-encoded form body; the video server's reply goes into reply on close.
	 */
	FormPostStream(ByteArrayOutputStream reply) {
		this.reply = reply;
	}

	/**
	 * Only buffers; nothing reaches the server until close, so the whole form must be written
	 * before closing.
	 */
	public final void write(int b) {
		this.body.write(b);
	}

	/**
	 * Posts the form to the video server and copies its reply.
	 */
	public final void close() throws IOException {
		HttpConnection hc = (HttpConnection) Connector.open(FormPostStream.SERVER);
		hc.setRequestMethod(HttpConnection.POST);
		hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = hc.openOutputStream();
		out.write(this.body.toByteArray());
		out.close();
		// Fills reply only after the post, so readBytes throws until close has run; copy also
		// closes the connection.
		YTDownloader.copy(hc, this.reply);
	}
}
