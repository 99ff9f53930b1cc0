// Stand-in for YouTube and the video server: http on localhost:8080, the proxy for every http host the
// app names, and https on localhost:8443 for the watch page. Run from the project root.

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.SSLContext;

public class Servers {

	static final Map<String, String> titles = new HashMap<>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of("stubs/videos.txt"))) {
			titles.put(line.substring(0, 11), line.substring(12));
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		http.createContext("/", Servers::handle);
		http.start();
		System.setProperty("javax.net.ssl.keyStore", "stubs/localhost.p12");
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/", Servers::handle);
		https.start();
	}

	/** The info string of a known video: its title and its itag 22 and 18 streams, status last. */
	static String info(String id) {
		String url = "http://www.youtube.com/videoplayback/" + id + "/";
		String map = "url=" + URLEncoder.encode(url + 22, UTF_8) + "&itag=22,url=" + URLEncoder.encode(url + 18, UTF_8) + "&itag=18";
		return "title=" + URLEncoder.encode(titles.get(id), UTF_8) + "&url_encoded_fmt_stream_map=" + URLEncoder.encode(map, UTF_8) + "&use_cipher_signature=False&status=ok";
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String id = String.valueOf(exchange.getRequestURI().getQuery()).replaceAll(".*\\b(v|video_id)=(\\w+).*", "$2");
		String title = titles.get(id);
		String reply = null;
		if (path.startsWith("/videoplayback/")) {
			// Unlike real media, every videoplayback path is answered with the path itself
			// repeated 1000 times as text, so a saved file's first line names the id and stream
			// that were fetched.
			reply = (path + "\n").repeat(1000);
		} else if (path.equals("/watch") && title != null) {
			reply = title.startsWith("18+") ? "<div id=\"player-age-gate-content\"></div><script>{\"sts\": 17000, \"c\": 1}</script>" : "<script>var info = \"" + info(id) + "\";</script>";
		} else if (path.equals("/get_video_info")) {
			reply = title == null ? "status=fail" : info(id);
		} else if (path.equals("/video")) {
			// html holds a watch page or an info reply.
			String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8);
			String itag = form.contains("&quality=6") ? "22" : "18";
			Matcher info = Pattern.compile("title=([^&\"]*)&url_encoded_fmt_stream_map=([^&\"]*)").matcher(form);
			Matcher stream = Pattern.compile("url=([^&,]*)&itag=" + itag).matcher(info.find() ? URLDecoder.decode(info.group(2), UTF_8) : "");
			reply = stream.find() ? URLDecoder.decode(stream.group(1), UTF_8) + "\n" + URLDecoder.decode(info.group(1), UTF_8) + "\n" : "*#yterror#Видео не найдено на сервере.\n";
		}
		byte[] bytes = String.valueOf(reply).getBytes(UTF_8);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
