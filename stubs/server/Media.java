// Stand-in for the media server the call screens use (an SRS-like server at the chat server's address): publishing on 127.0.0.1:1935 and the WebRTC play API on 127.0.0.1:1985, started and stopped with the stand-in server; it knows which streams are published and answers a player's offer for one of them. No media flows.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Publishing (what the yasea stand-in sends for rtmp://host/app/stream): one line
 * "PUBLISH app/stream video|audio", answered "OK" or "ERROR reason"; the stream stays published
 * while that connection stays open, or until another connection publishes it (the older one is
 * closed). Playing: POST /rtc/v1/play/ with {api, streamurl, sdp} for
 * webrtc://host/app/stream, answered {code:0, sdp, sessionid} when the stream is published (waiting
 * a little for a publisher that is connecting), else {code:404, msg}.
 */
public class Media {
	public static final int RTMP_PORT = 1935, API_PORT = 1985;
	static final long PUBLISH_WAIT_MS = 3000;

	/** The stream ("app/stream") each publishing connection holds, and whether it carries video. */
	private final Map<String, Socket> publishers = new HashMap<>();
	private final Map<String, Boolean> hasVideo = new HashMap<>();
	/** The streams players were given an answer for, in order. */
	private final List<String> played = new ArrayList<>();
	private final ServerSocket rtmp;
	private final HttpServer api;
	private final ExecutorService pool;
	private int sessions;

	private Media() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		rtmp = new ServerSocket();
		rtmp.setReuseAddress(true);
		rtmp.bind(new InetSocketAddress(local, RTMP_PORT));
		api = HttpServer.create(new InetSocketAddress(local, API_PORT), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-media");
			t.setDaemon(true);
			return t;
		});
		api.setExecutor(pool);
		api.createContext("/rtc/v1/play/", this::play);
	}

	private static Media instance;

	/** Started and stopped with the stand-in server. */
	static synchronized void start() throws IOException {
		if (instance == null) {
			Media m = new Media();
			m.api.start();
			m.pool.execute(m::accept);
			instance = m;
		}
	}

	static synchronized void stop() {
		if (instance != null) {
			closeQuietly(instance.rtmp);
			instance.api.stop(0);
			synchronized (instance) {
				for (Socket s : instance.publishers.values())
					closeQuietly(s);
			}
			instance.pool.shutdownNow();
			instance = null;
		}
	}

	/** The running media server, or null. */
	public static synchronized Media get() {
		return instance;
	}

	private void accept() {
		while (!rtmp.isClosed()) {
			try {
				Socket s = rtmp.accept();
				pool.execute(() -> publish(s));
			} catch (IOException e) {
			}
		}
	}

	/** Whether "app/stream" is being published now. */
	public synchronized boolean isPublished(String stream) {
		return publishers.containsKey(stream);
	}

	/** The streams that players got an answer for so far, in order. */
	public synchronized List<String> played() {
		return new ArrayList<>(played);
	}

	private void publish(Socket s) {
		String stream = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String[] line = String.valueOf(in.readLine()).split(" ");
			String answer;
			synchronized (this) {
				if (line.length != 3 || !line[0].equals("PUBLISH") || !line[1].matches("[^/]+/[^/]+")) {
					answer = "ERROR bad request";
				} else {
					stream = line[1];
					Socket older = publishers.put(stream, s);
					if (older != null)
						closeQuietly(older);
					hasVideo.put(stream, line[2].equals("video"));
					notifyAll();
					answer = "OK";
				}
			}
			out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			while (stream != null && in.readLine() != null) {
				// a publisher sends nothing more; the end of the connection ends the stream
			}
		} catch (IOException e) {
			// the publisher went away
		} finally {
			synchronized (this) {
				if (stream != null && publishers.get(stream) == s) {
					publishers.remove(stream);
					hasVideo.remove(stream);
				}
			}
			closeQuietly(s);
		}
	}

	private static void closeQuietly(Closeable s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void play(HttpExchange ex) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(Http.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			URI url = URI.create(request.getString("streamurl"));
			String stream = url.getPath() == null ? "" : url.getPath().replaceFirst("^/", "");
			String offer = request.getString("sdp");
			if (!"webrtc".equals(url.getScheme()) || !stream.matches("[^/]+/[^/]+") || !offer.contains("m=")) {
				answer.put("code", 400).put("msg", "bad play request");
			} else {
				boolean video = false;
				int session = 0;
				synchronized (this) {
					long until = System.currentTimeMillis() + PUBLISH_WAIT_MS;
					for (long left; !publishers.containsKey(stream) && (left = until - System.currentTimeMillis()) > 0;)
						wait(left);
					if (publishers.containsKey(stream)) {
						video = hasVideo.get(stream);
						session = ++sessions;
						played.add(stream);
					}
				}
				if (session == 0)
					answer.put("code", 404).put("msg", "stream " + stream + " is not published");
				else
					answer.put("code", 0).put("server", "stand-in").put("sessionid", stream + ":" + session)
							.put("sdp", answerFor(offer, stream, video, session));
			}
		} catch (Exception e) {
			answer = new JSONObject(Map.of("code", 400, "msg", String.valueOf(e)));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		ex.close();
	}

	/**
	 * One section per offered section, same kind, mid and first codec: a kind the stream carries
	 * (audio always, video for a video publisher) that the player wants to receive is sent
	 * (sendonly, msid naming the stream); any other section is rejected (port 0, inactive).
	 */
	static String answerFor(String offer, String stream, boolean video, int session) {
		StringBuilder media = new StringBuilder();
		StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
		String[] sections = offer.split("\r?\n(?=m=)");
		for (int i = 1; i < sections.length; i++) {
			String section = sections[i];
			String kind = section.substring(2, section.indexOf(' '));
			String mid = attribute(section, "mid", String.valueOf(i - 1));
			String[] m = section.split("\r?\n")[0].split(" ");
			String pt = m.length > 3 ? m[3] : "0";
			String rtpmap = attribute(section, "rtpmap:" + pt, null);
			boolean wanted = section.contains("a=recvonly") || section.contains("a=sendrecv");
			boolean sent = wanted && (kind.equals("audio") || kind.equals("video") && video);
			media.append("m=").append(kind).append(sent ? " 9 " : " 0 ").append("UDP/TLS/RTP/SAVPF ").append(pt).append("\r\n")
					.append("c=IN IP4 127.0.0.1\r\n")
					.append("a=mid:").append(mid).append("\r\n")
					.append(sent ? "a=sendonly\r\n" : "a=inactive\r\n");
			if (rtpmap != null)
				media.append("a=rtpmap:").append(pt).append(' ').append(rtpmap).append("\r\n");
			if (sent) {
				media.append("a=msid:").append(stream).append(' ').append(kind).append("\r\n");
				bundle.append(' ').append(mid);
			}
		}
		return "v=0\r\no=stand-in " + session + " 2 IN IP4 127.0.0.1\r\ns=" + stream + "\r\nt=0 0\r\n" + bundle + "\r\n" + media;
	}

	/** The value of "a=<name>:value" (or of "a=<name> value" for rtpmap) in a section, or def. */
	private static String attribute(String section, String name, String def) {
		for (String line : section.split("\r?\n")) {
			if (line.startsWith("a=" + name + ":"))
				return line.substring(name.length() + 3);
			if (line.startsWith("a=" + name + " "))
				return line.substring(name.length() + 3);
		}
		return def;
	}
}
