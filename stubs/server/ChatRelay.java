// Stand-in server's chat relay on 127.0.0.1:55556: the JSON-lines protocol the native stand-in (stubs/jni) speaks; logins checked against the seed's hashes, messages relayed to the connected users, group membership kept in the store, "pc" messages kept for asyncAllMyDeviceChatMessage.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRelay {
	public static final int PORT = 55556;

	private class Conn {
		final Socket socket;
		final Writer out;
		String user, resource;
		boolean replaced;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void send(JSONObject line) {
			try {
				out.write(line.toString() + "\n");
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private final Store store;
	private final ServerSocket server;
	private final Thread acceptor;
	/** Logged-in connections (guarded by the store's lock). */
	private final List<Conn> conns = new ArrayList<>();
	private final Set<Conn> all = ConcurrentHashMap.newKeySet();

	ChatRelay(Store store) throws IOException {
		this.store = store;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		acceptor = daemon(this::accept);
	}

	void register(Http http) {
		http.route(Http.OA + "restapi/chatmessage/asyncAllMyDeviceChatMessage", this::deviceMessages);
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "standin-relay");
		t.setDaemon(true);
		t.start();
		return t;
	}

	void stop() throws InterruptedException {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Conn c : all)
			c.close();
		acceptor.join();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Conn c = new Conn(server.accept());
				all.add(c);
				daemon(() -> serve(c));
			} catch (IOException e) {
			}
		}
	}

	private void serve(Conn c) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				JSONObject o;
				try {
					o = new JSONObject(line);
				} catch (Exception e) {
					continue;
				}
				synchronized (store) {
					handle(c, o);
				}
			}
		} catch (Exception e) {
		} finally {
			synchronized (store) {
				if (conns.remove(c) && !c.replaced)
					presence(c, 2);
			}
			c.close();
			all.remove(c);
		}
	}

	private static JSONObject line(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private void presence(Conn c, int show) {
		for (Conn other : conns)
			if (other != c)
				other.send(line("op", "presence", "from", c.user, "to", other.user, "show", show));
	}

	/** Each connection of user except those of resource skip. */
	private void sendTo(String user, String skip, JSONObject o) {
		for (Conn c : new ArrayList<>(conns))
			if (c.user.equals(user) && !c.resource.equals(skip))
				c.send(o);
	}

	/** A push from the HTTP side: a friend message from the acting user. */
	void push(String from, String to, String body) {
		sendTo(to, "pc", line("op", "friend", "from", from, "body", body, "ip", ""));
	}

	private void handle(Conn c, JSONObject o) throws Exception {
		String op = o.optString("op");
		if (op.equals("login")) {
			login(c, o);
			return;
		}
		if (c.user == null)
			return;
		if (op.equals("logout")) {
			c.close();
		} else if (op.equals("send")) {
			send(c, o);
		} else if (op.equals("group")) {
			group(c, o);
		} else if (op.equals("friend") && o.optString("action").equals("decline")) {
			store.requests.remove(o.optString("to") + "|" + c.user);
			sendTo(o.optString("to"), null, line("op", "event", "event", "declined", "from", c.user, "msg", o.optString("msg")));
		}
	}

	private void login(Conn c, JSONObject o) {
		String user = o.optString("user");
		JSONObject u = store.users.get(user);
		if (c.user != null || u == null || !u.optString("password").equalsIgnoreCase(o.optString("password"))
				|| !u.optString("isValid", "1").equals("1")) {
			c.send(line("op", "login", "ok", false, "code", 16));
			return;
		}
		c.user = user;
		c.resource = o.optString("resource");
		for (Conn old : new ArrayList<>(conns))
			if (old.user.equals(user) && old.resource.equals(c.resource)) {
				old.replaced = true;
				conns.remove(old);
				old.send(line("op", "disconnect", "code", 1));
				old.close();
			}
		conns.add(c);
		c.send(line("op", "login", "ok", true));
		presence(c, 0);
	}

	private void send(Conn c, JSONObject o) throws Exception {
		String kind = o.optString("kind"), to = o.optString("to"), body = o.optString("body");
		if (kind.equals("friend")) {
			sendTo(to, "pc", line("op", "friend", "from", c.user, "body", body, "ip", ""));
		} else if (kind.equals("other")) {
			String time = store.stamp();
			if (c.resource.equals("pc") && to.equals(c.user))
				store.deviceMessages.add(line("fromId", c.user, "fromResource", c.resource, "content", body, "time", time));
			for (Conn d : new ArrayList<>(conns))
				if (d.user.equals(to) && d.resource.equals(o.optString("resource")))
					d.send(line("op", "other", "from", c.user, "source", c.resource, "body", body, "time", time));
		} else if (kind.equals("group")) {
			Store.Group g = store.group(to);
			if (g == null || !store.isMember(g, c.user))
				return;
			for (String m : g.members.keySet())
				if (!m.equals(c.user) && store.isMember(g, m))
					sendTo(m, null, line("op", "group", "group", to, "from", c.user, "body", body, "conAdd", ""));
			JSONObject msg;
			try {
				msg = new JSONObject(body);
			} catch (Exception e) {
				return;
			}
			if (msg.optString("type").equals("MsgBody") && msg.has("id"))
				c.send(line("op", "group", "group", to, "from", to, "conAdd", "",
						"body", line("type", "STATE", "id", msg.getString("id"), "event", "0").toString()));
		}
	}

	/** Adds a member and tells the added user, unless it is the acting one. */
	private void invite(Store.Group g, String member, String by) {
		if (!store.users.containsKey(member) || store.isMember(g, member))
			return;
		store.member(g, member, true);
		if (!member.equals(by))
			sendTo(member, null, line("op", "event", "event", "groupInvited", "to", member, "from", by, "msg", g.id));
	}

	private void group(Conn c, JSONObject o) {
		String action = o.optString("action"), id = o.optString("group");
		Store.Group g = store.group(id);
		if (action.equals("create")) {
			if (g == null)
				g = store.newGroup(id, o.optString("name", "").isEmpty() ? id : o.optString("name"), c.user);
			else if (!store.isMember(g, c.user))
				return;
			JSONArray members = o.optJSONArray("members");
			for (int i = 0; members != null && i < members.length(); i++)
				invite(g, members.optString(i), c.user);
			return;
		}
		if (g == null)
			return;
		boolean owner = store.isMember(g, c.user) && g.members.get(c.user).role.equals("10");
		if (action.equals("join") && !store.isMember(g, c.user)) {
			store.member(g, c.user, true);
		} else if (action.equals("leave") && store.isMember(g, c.user)) {
			store.member(g, c.user, false);
		} else if (action.equals("add") && store.isMember(g, c.user)) {
			invite(g, o.optString("member"), c.user);
			// the adder's client may have synced before this line arrived: it syncs again on the push
			push(c.user, c.user, "{\"type\":\"AsyncGroup\"}");
		} else if (action.equals("remove") && owner && store.isMember(g, o.optString("member"))) {
			store.member(g, o.optString("member"), false);
		} else if (action.equals("rename") && store.isMember(g, c.user)) {
			g.name = o.optString("name");
			g.stamp = store.stamp();
		} else if (action.equals("delete") && owner) {
			g.valid = false;
			g.stamp = store.stamp();
		}
	}

	private Object deviceMessages(Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject m : store.deviceMessages)
			if (m.getString("fromId").equals(r.user) && Store.after(m.getString("time"), r.param("lastTime")))
				list.put(m);
		return list;
	}
}
