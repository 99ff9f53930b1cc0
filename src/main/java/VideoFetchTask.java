/*
 * Resolves a video into a download URL and title. It fetches the watch page, queries
 * get_video_info with each el variant until one reports status=ok, and builds a URL-encoded form
 * body in baos through fps. The html field holds the encoded page, or the info response when the
 * page is age-gated. The finished body goes to YTDownloader.readBytes, whose reply either starts
 * the download or selects an error message.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class VideoFetchTask extends Thread {

	private YTDownloader downloader;

	private final String url;

	private final String videoId;

	VideoFetchTask(YTDownloader downloader, String url, String videoId) {
		this.downloader = downloader;
		this.url = url;
		this.videoId = videoId;
	}

	public final void run() {
		String videoInfoPrefix = "http://www.youtube.com/get_video_info?&video_id=";
		YTDownloader.setStatus(this.downloader, "Загрузка может занять несколько минут.", false);

		ByteArrayOutputStream baos = null;

		FormPostStream fps = null;

		byte[] buffer = new byte[10240];

		StringBuffer sb = null;
		HttpConnection hc = null;
		InputStream in = null;
		try {
			baos = new ByteArrayOutputStream();
			fps = new FormPostStream(baos);
			// The form body starts with the html field, so urlEncode must append to this
			// same stream.
			fps.write("html=".getBytes());

			// The watch page is always fetched over https
			if (this.url.startsWith("http://")) {
				hc = (HttpConnection) Connector.open("https" + this.url.substring(4));
			} else {
				hc = (HttpConnection) Connector.open(this.url);
			}
			hc.setRequestMethod("GET");
			hc.setRequestProperty("User-Agent", "YT/2.0 (Windows NT 6.1; WOW64; rv:24.0)");
			in = hc.openDataInputStream();
			if (in == null) {
				throw new IOException("Cannot open HTTP InputStream, aborting");
			}

			sb = new StringBuffer();
			// The page is decoded only once it is complete, so UTF-8 characters split between
			// reads stay intact.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int n;
			while ((n = in.read(buffer)) >= 0) {
				bytes.write(buffer, 0, n);
			}
			sb.append(new String(bytes.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (hc != null) {
					hc.close();
				}
			} catch (IOException e) {
			}
		}

		boolean age = false;
		String sts = "";

		if (sb != null) {
			String page = sb.toString();

			age = 0 <= page.indexOf("player-age-gate-content\">");

			if (age) {
				int stsb = page.indexOf("\"sts\": ");
				if (stsb >= 0) {
					// The marker "\"sts\": " is 7 characters long, so the value runs from there to
					// the next comma; a page containing "sts": 123, gives "&sts=123".
					page = page.substring(stsb + 7);
					int stse = page.indexOf(",");
					sts = "&sts=" + page.substring(0, stse);
				}
			} else {
				try {
					// Without the age gate, the whole page becomes the html value; an encoding
					// failure ends the task.
					YTDownloader.urlEncode(this.downloader, page, fps);
				} catch (IOException e) {
					e.printStackTrace();
					YTDownloader.showError(this.downloader, "Не удалось получить видео. Пожалуйста повторите попытку позже. ");
					return;
				}
			}

		}

		// Try each "el" variant until the video info reports status=ok
		String[] eltypes = new String[] { "&el=embedded", "&el=detailpage", "&el=vevo", "" };
		boolean success = false;
		int attempt = 0;
		String msg = "";
		// A variant that throws or lacks status=ok falls through to the next one, up to all four.
		while (!success && (attempt < eltypes.length)) {
			String eltype = eltypes[attempt];
			try {
				String videoInfoUrl = videoInfoPrefix + this.videoId + eltype + "&ps=default&eurl=&gl=US&hl=en" + sts;
				hc = (HttpConnection) Connector.open(videoInfoUrl);
				hc.setRequestMethod("GET");
				hc.setRequestProperty("User-Agent", "YT/2.0 (Windows NT 6.1; WOW64; rv:24.0)");
				in = hc.openDataInputStream();
				if (in == null) {
					throw new IOException("Cannot open HTTP InputStream, aborting");
				}

				sb = new StringBuffer();

				int n;
				while ((n = in.read(buffer)) >= 0) {
					sb.append(new String(buffer, 0, n));
				}

				msg = sb.toString();
				if (msg.indexOf("status=ok") >= 0) {
					boolean cipher = msg.indexOf("use_cipher_signature=True") >= 0;
					if (age) {
						// Age-gated videos send this info response as the html value instead of
						// the page.
						YTDownloader.urlEncode(this.downloader, msg, fps);
					}
					try {
						if (in != null) {
							in.close();
							in = null;
						}
						if (hc != null) {
							hc.close();
							hc = null;
						}
					} catch (IOException ignored) {
					}

					// A setting of 0 requests quality 6, and any other value requests quality 4.
					String quality = QualitySetting.current() == 0 ? "&quality=6" : "&quality=4";
					String cypherField = cipher ? "True" : "False";
					fps.write(("&video_id=" + this.videoId + quality + "&platform=asha&cypher_used=" + cypherField).getBytes());
					fps.close();
					fps = null;

					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (hc != null) {
						hc.close();
					}
				} catch (IOException e) {
				}
			}
			attempt++;
		}

		byte[] reply = null;
		success = false;

		attempt = 0;
		// This runs even if no variant succeeded, with a body missing the video_id fields; only an
		// IOException is retried, up to 10 times.
		while ((!success) && (attempt < 10)) {
			try {
				reply = YTDownloader.readBytes(baos);
				success = true;
			} catch (IOException e) {
				success = false;
				attempt++;
			}
		}
		if (fps != null) {
			try {
				fps.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (baos != null) {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			YTDownloader.showError(this.downloader, "Не удалось получить видео. Пожалуйста повторите попытку позже. ");
			return;
		}
		msg = new String(reply);
		if (msg.startsWith("http")) {
			int sp = msg.indexOf("\n");
			// An sp of -1 means the reply has no newline, and 0 means the URL line is empty.
			if (sp <= 0) {
				YTDownloader.showError(this.downloader, "Ошибка идентификации Видео. Пожалуйста перезагрузите или перезапустите приложение.");
				return;
			}

			String videoUrl = msg.substring(0, sp);
			String title = msg.substring(sp + 1, msg.length() - 1);

			title = title.trim();

			this.downloader.startDownload(videoUrl, title);
		} else if (msg.startsWith("*#yterror#")) {
			// Skips the 10-character "*#yterror#" prefix and drops the last character, showing the
			// rest as the error text.
			YTDownloader.showError(this.downloader, msg.substring(10, msg.length() - 1));
		} else {
			YTDownloader.showError(this.downloader, "Видео не доступно. Пожалуйста повторите попытку позже.");
		}
	}
}
