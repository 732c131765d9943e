// Stand-in for the game's web server, which is not to be had here: rank.php and link.php on
// 127.0.0.1 at a free port, rows in memory. The JVM's http.proxyHost and http.proxyPort settings
// send the game's requests for its server's host name here.
package jp.co.welrenix.mrspacelite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GameServer {
	static HttpServer srv;
	static Map<String, String> names= new LinkedHashMap<>();
	// id -> {hiscore, score}: the values of table 0 and table 1
	static Map<String, int[]> values= new HashMap<>();

	static void start() throws IOException {
		stop();
		names.clear();
		values.clear();
		srv= HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/android/appli/mrspace/rank.php", x -> answer(x, rank(query(x))));
		srv.createContext("/android/appli/games/link.php", x -> {
			Map<String, String> q= query(x);
			answer(x, ("http://www." + q.get("page") + ".example/share?lang=" + q.get("lang")).getBytes());
		});
		srv.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + srv.getAddress().getPort());
	}
	static void stop() {
		if (srv != null) srv.stop(0);
		srv= null;
	}
	static Map<String, String> query(HttpExchange x) {
		Map<String, String> q= new HashMap<>();
		for (String kv : x.getRequestURI().getRawQuery().split("&")) {
			String[] p= kv.split("=", 2);
			q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", java.nio.charset.StandardCharsets.UTF_8));
		}
		return q;
	}
	static byte[] rank(Map<String, String> q) {
		ByteArrayOutputStream o= new ByteArrayOutputStream();
		String id= q.get("id");
		boolean write= "write".equals(q.get("flag"));
		try {
			String salt= "SALT_PLACEHOLDER_" + id + (write ? "_" + q.get("score") + "_" + q.get("hiscore") : "");
			if (!Utility.md5(salt).equals(q.get("check"))) {
				o.write('0');
				return o.toByteArray();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (write) {
			names.put(id, q.get("name"));
			values.put(id, new int[] { Integer.parseInt(q.get("hiscore")), Integer.parseInt(q.get("score")) });
		}
		o.write('1');
		for (int t= 0; t < 2; t++) {
			int c= t;
			List<String> ids= new ArrayList<>(names.keySet());
			ids.sort((a, b) -> values.get(b)[c] - values.get(a)[c]);
			if (write) {
				int rank= 1;
				for (String i : ids) if (values.get(i)[c] > values.get(id)[c]) rank++;
				put(o, rank);
			}
			int n= Math.min(100, ids.size());
			put(o, n);
			for (int i= 0; i < n; i++) {
				byte[] b= names.get(ids.get(i)).getBytes();
				put(o, b.length);
				o.write(b, 0, b.length);
				put(o, values.get(ids.get(i))[c]);
			}
		}
		return o.toByteArray();
	}
	static void put(ByteArrayOutputStream o, int v) {
		for (int i= 0; i < 4; i++) o.write(v >> (i * 8));
	}
	static void answer(HttpExchange x, byte[] b) throws IOException {
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
