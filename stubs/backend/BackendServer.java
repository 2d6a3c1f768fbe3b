/*
 * Stand-in: replaces the app's own backend server (R.string.ip + /memo_v3/...), which can't be
 * had here. It keeps its state in memory and answers the app's requests from it. It also stands
 * in for the weibo/renren sign-in pages (the OAuth page authorises at once), for mail and weibo
 * sending (an outbox you can read), and for the weather/NBA/group-buy/TV feeds (triggerMet).
 * Events are also pushed through the RabbitMQ broker on this machine, when one is running.
 */
package backend;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Every reply is HTTP 200 with ASCII JSON {"no":..,"data":..}; errors show only in "no". The
 * user is the one named by the request's limit_id; the son signature and the token are not
 * checked. Times handed out are epoch digits: milliseconds, except feedback times (seconds).
 */
@SuppressWarnings("unchecked")
public class BackendServer {

	/** Generic failure: unknown user, task or good, or a request that does not parse. */
	public static final int FAIL = 800;
	/** Price in coins of good 1, one task slot. */
	public static final int SLOT_PRICE = 100;
	/** Task slots a new account has (user_task_cap) and the most it may buy up to. */
	public static final int START_CAP = 3;
	public static final int SLOT_LIMIT = 5;
	/** Heartbeat interval handed to the client, in 60-s polls. */
	public static final int HEARTBEAT_INTERVAL = 1;
	/**
	 * The push broker (RabbitMQ on this machine, its guest account on vhost "/") and the exchange
	 * each user's events go to, with routing key "user" + limit_id.
	 */
	public static final String PUSH_HOST = "127.0.0.1";
	public static final String PUSH_EXCHANGE = "memoplus_push";

	private static final String[] CATALOGUE = { "content_template", "template", "tv_usa", "anime",
			"tv_en", "channel" };
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	static class User {
		int id, balance, cap = START_CAP, exeTimes;
		String email, pw, imei;
		boolean first = true;
		/** plat_type -> {plat_type, nick, uid} */
		final Map<Integer, Map<String, Object>> auth = new TreeMap<Integer, Map<String, Object>>();
		final List<Map<String, Object>> pois = new ArrayList<Map<String, Object>>();
		/** SN, FN, TN -> time of the newest event not yet called back */
		final Map<String, Long> events = new TreeMap<String, Long>();
		/** Triggered tasks not yet fetched by memo_polling_ask: {id, ext_data} */
		final List<Map<String, Object>> todo = new ArrayList<Map<String, Object>>();
	}

	static class Task {
		int id, owner, status;
		long editTime, doneTime;
		/** task_data as the client sent it */
		Map<String, Object> data;
	}

	/**
	 * A stored record: its id, whom it belongs to, which list it is in (notifications: memo or
	 * sys; balance logs: type 0 or 1) and the fields the client reads.
	 */
	static class Rec {
		int id, owner;
		String kind;
		final Map<String, Object> out = new LinkedHashMap<String, Object>();
	}

	private HttpServer server;
	private int lastId;
	private long lastTick;
	private final long catalogueTime = tick();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final List<User> users = new ArrayList<User>();
	private final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
	private final List<Rec> notifications = new ArrayList<Rec>();
	private final List<Rec> feedback = new ArrayList<Rec>();
	private final List<Rec> balanceLogs = new ArrayList<Rec>();
	private final List<Rec> taskLogs = new ArrayList<Rec>();
	private final List<Map<String, Object>> outbox = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> putlogs = new ArrayList<Map<String, Object>>();
	/** Catalogue entries in the order added: {section, time, entry}. */
	private final List<Map<String, Object>> catalogue = new ArrayList<Map<String, Object>>();
	private Connection push;

	public static BackendServer start(int port) throws IOException {
		final BackendServer b = new BackendServer();
		b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		b.server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				b.handle(ex);
			}
		});
		b.server.start();
		return b;
	}

	public void stop() {
		server.stop(0);
		if (push != null) {
			push.abort();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + port);
	}

	// ---- server-only inputs (no client endpoint) ----

	/** A staff reply in the user's feedback thread; queues an FN event. Returns its id, or -1. */
	public synchronized int staffReply(String email, String content) {
		User u = byEmail(email);
		if (u == null) {
			return -1;
		}
		long sec = System.currentTimeMillis() / 1000;
		Rec r = rec(feedback, u.id);
		r.out.put("re", 4);
		r.out.put("time", sec);
		r.out.put("content", content);
		queueEvent(u.id, "FN", sec);
		return r.id;
	}

	/**
	 * A system notification (type 2, 3 or 4) for the user, shown as the page at url when url is not
	 * null; queues an SN event. Returns its id, or -1.
	 */
	public synchronized int systemNotice(String email, int type, String title, String content, String url) {
		User u = byEmail(email);
		if (u == null) {
			return -1;
		}
		long time = tick();
		Rec r = rec(notifications, u.id);
		r.kind = "sys";
		r.out.put("title", title);
		r.out.put("content", content);
		r.out.put("type", type);
		r.out.put("received_type", 0);
		r.out.put("status", 0);
		if (url != null) {
			r.out.put("url", url);
		}
		r.out.put("user_time", time);
		queueEvent(u.id, "SN", time);
		return r.id;
	}

	/**
	 * A server-side trigger of a running task was met: the task goes on its owner's todo list
	 * with extData (JSON object text; null takes the task's own fdata), or, when its fire is a
	 * server one too (type 0), the server sends the fire to the outbox and reports the task done.
	 * Either way a TN event is queued.
	 */
	public synchronized boolean triggerMet(int taskId, String extData) {
		Task t = tasks.get(taskId);
		if (t == null || t.status != 1) {
			return false;
		}
		if (extData == null) {
			Object f = t.data.get("fdata");
			if (f instanceof List) {
				f = ((List<?>) f).get(0);
			}
			extData = f instanceof String ? (String) f : Json.write(f);
		}
		User u = byId(t.owner);
		u.exeTimes++;
		taskLog(t, "triggered");
		if (number(t.data.get("type")) == 0) {
			// Server trigger and server fire (type 0, SS): the server runs the fire and the task is done.
			Map<String, Object> sent = map("kind", t.data.get("frid"));
			sent.put("limit_id", u.id);
			sent.put("fdata", Json.read(extData));
			sent.put("time", tick());
			outbox.add(sent);
			// Each run is reported in memo_polling_ask's done list; a one-off task ends.
			taskLog(t, "finished");
			if (number(t.data.get("is_loop")) == 0) {
				t.status = 5;
			}
			t.editTime = t.doneTime = tick();
		} else {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", t.id);
			item.put("ext_data", extData);
			u.todo.add(item);
		}
		queueEvent(u.id, "TN", tick());
		return true;
	}

	/**
	 * Adds an entry to a system_change section (content_template, template, tv_usa, anime, tv_en
	 * or channel), given with the fields the client reads; clients get it on their next check.
	 */
	public synchronized void addCatalogue(String section, Map<String, Object> entry) {
		Map<String, Object> c = map("section", section);
		c.put("time", tick());
		c.put("entry", entry);
		catalogue.add(c);
	}

	/** Credits coins to an account with a charge log. Returns the new balance, or -1. */
	public synchronized int creditCoins(String email, int coins) {
		User u = byEmail(email);
		if (u == null) {
			return -1;
		}
		u.balance += coins;
		balanceLog(u, 0, coins, "charge");
		return u.balance;
	}

	/** Mails and posts the server sent: {kind, limit_id, to or fdata, time}, oldest first. */
	public synchronized List<Map<String, Object>> outbox() {
		return new ArrayList<Map<String, Object>>(outbox);
	}

	/** putlog uploads: {limit_id, phone_style, sdk_no, phone_version, log_content, memo_version}. */
	public synchronized List<Map<String, Object>> putlogs() {
		return new ArrayList<Map<String, Object>>(putlogs);
	}

	/**
	 * Queues a pending event (kind SN, FN or TN) for a user until the client calls back with a
	 * time at or past it. The one place events are made: each is also published to the user's
	 * exchange as the message the client reads (all the user's pending events).
	 */
	private synchronized void queueEvent(int limitId, String kind, long time) {
		User u = byId(limitId);
		u.events.put(kind, time);
		push("user" + u.id, event(u));
	}

	/**
	 * Declares the push exchange and publishes message (when not null) with routingKey. Without
	 * a broker this only logs, so the server runs without one.
	 */
	private void push(String routingKey, Object message) {
		try {
			if (push == null || !push.isOpen()) {
				ConnectionFactory f = new ConnectionFactory();
				f.setHost(PUSH_HOST);
				push = f.newConnection();
			}
			Channel c = push.createChannel();
			c.exchangeDeclare(PUSH_EXCHANGE, "direct");
			if (message != null) {
				c.basicPublish(PUSH_EXCHANGE, routingKey, null, Json.write(message).getBytes(StandardCharsets.US_ASCII));
			}
			c.close();
		} catch (Exception e) {
			System.err.println("push broker: " + e);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = new HashMap<String, String>();
		query(ex.getRequestURI().getRawQuery(), p, path.startsWith("/admin/"));
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("boundary=")) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			multipart(body, "--" + type.substring(type.indexOf("boundary=") + 9), p);
		}
		String reply;
		synchronized (this) {
			try {
				if (path.equals("/memo_v3_common_oauth")) {
					reply = oauthPage(p);
				} else if (path.equals("/memo_v3_common/error")) {
					reply = "<html><body>error</body></html>";
				} else {
					reply = route(path, p);
				}
			} catch (RuntimeException e) {
				reply = path.equals("/memo_v3_common_oauth") ? null : reply(FAIL, null);
			}
		}
		if (reply == null) {
			ex.getResponseHeaders().set("Location", "/memo_v3_common/error");
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/html" : "application/json");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/** k=v&k=v&, taken raw as the client writes it (decoded only for /admin/). */
	private static void query(String q, Map<String, String> p, boolean decode) {
		if (q == null) {
			return;
		}
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String v = pair.substring(eq + 1);
				p.put(pair.substring(0, eq), decode ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
			}
		}
	}

	/**
	 * The body HttpService.post writes: a close delimiter first, then one part per param
	 * (headers, blank line, value, CRLF), then the close delimiter again.
	 */
	private static void multipart(String body, String delimiter, Map<String, String> p) {
		for (String part : body.split(Pattern.quote(delimiter))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (part.startsWith("--") || head < 0 || name < 0 || name > head) {
				continue;
			}
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			p.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
		}
	}

	private String route(String path, Map<String, String> p) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/admin/")) {
			return admin(name, p);
		}
		if (!path.startsWith("/memo_v3/") && !path.startsWith("/memo_v3_moni_fr/")
				&& !path.equals("/memo_v3_common_oauth/delauth")) {
			return reply(FAIL, null);
		}
		if (name.equals("gettoken")) {
			String token = tokens.get(p.get("imei"));
			if (token == null) {
				token = String.valueOf(tick());
				tokens.put(p.get("imei"), token);
			}
			return ok(map("token", token));
		}
		if (name.equals("register")) {
			return register(p);
		}
		if (name.equals("login")) {
			return login(p);
		}
		if (name.equals("checkemail")) {
			return reply(byEmail(p.get("email")) != null ? 0 : 101, null);
		}
		if (name.equals("forget_pw")) {
			User u = byEmail(p.get("email"));
			if (u == null) {
				return reply(101, null);
			}
			Map<String, Object> mail = map("kind", name);
			mail.put("limit_id", u.id);
			mail.put("to", u.email);
			mail.put("time", tick());
			outbox.add(mail);
			return ok(null);
		}
		User u = byId(Integer.parseInt(p.get("limit_id")));
		if (u == null) {
			return reply(FAIL, null);
		}
		if (path.startsWith("/memo_v3_moni_fr/") || name.equals("email_fire")
				|| name.equals("rr_new_status")) {
			Map<String, Object> sent = map("kind", name);
			sent.put("limit_id", u.id);
			sent.put("fdata", Json.read(p.get("fdata")));
			sent.put("time", tick());
			outbox.add(sent);
			return ok(map("ret", 1));
		}
		if (path.equals("/memo_v3_common_oauth/delauth")) {
			u.auth.remove(Integer.valueOf(p.get("plat_type")));
			return reply(306, null);
		}
		if (name.startsWith("task_") || name.equals("memo_polling_ask")) {
			return task(name, u, p);
		}
		if (name.startsWith("notification_")) {
			return notification(name, u, p);
		}
		if (name.equals("reset_pw")) {
			if (!u.pw.equals(p.get("pw"))) {
				return reply(102, null);
			}
			u.pw = p.get("new");
			return ok(null);
		}
		if (name.equals("subfeed")) {
			Map<?, ?> d = (Map<?, ?>) Json.read(p.get("data"));
			long sec = System.currentTimeMillis() / 1000;
			Rec r = rec(feedback, u.id);
			r.out.put("re", 0);
			r.out.put("time", sec);
			r.out.put("content", d.get("content"));
			r.out.put("gender", d.get("gender"));
			r.out.put("age", d.get("age"));
			return ok(map("time", sec));
		}
		if (name.equals("getfeedreply")) {
			long since = Long.parseLong(p.get("time"));
			List<Object> items = new ArrayList<Object>();
			for (Rec r : feedback) {
				if (r.owner == u.id && r.out.get("re").equals(4) && (Long) r.out.get("time") > since) {
					items.add(r.out);
				}
			}
			return ok(map("items", items));
		}
		if (name.equals("heartbeat")) {
			Map<String, Object> d = map("interval", HEARTBEAT_INTERVAL);
			if (u.events.isEmpty()) {
				d.put("event_list", new ArrayList<Object>());
			} else {
				d.put("event_list", event(u));
			}
			return ok(d);
		}
		if (name.equals("callback")) {
			String kind = p.get("type").toUpperCase();
			Long t = u.events.get(kind);
			if (t != null && t <= Long.parseLong(p.get("last_time"))) {
				u.events.remove(kind);
			}
			return ok(null);
		}
		if (name.equals("get_transaction_record")) {
			Map<String, Object> d = map("content", page(balanceLogs, u, p.get("type"), p.get("since_id"),
					p.get("dir"), Integer.parseInt(p.get("count"))));
			d.put("balance", u.balance);
			return ok(d);
		}
		if (name.equals("buy_good")) {
			int num = Integer.parseInt(p.get("num"));
			if (!"1".equals(p.get("good_id")) || num < 1) {
				return reply(FAIL, null);
			}
			if (u.cap + num > SLOT_LIMIT) {
				return reply(14, null);
			}
			if (u.balance < SLOT_PRICE * num) {
				return reply(12, null);
			}
			u.balance -= SLOT_PRICE * num;
			u.cap += num;
			balanceLog(u, 1, SLOT_PRICE * num, "task slot x" + num);
			return ok(map("content", map("balance", u.balance)));
		}
		if (name.equals("add_address")) {
			Map<String, Object> poi = map("id", ++lastId);
			poi.putAll((Map<String, Object>) Json.read(p.get("addr")));
			u.pois.add(poi);
			return ok(map("id", poi.get("id")));
		}
		if (name.equals("system_change")) {
			// Entries added after last_time, with the newest entry's time as the next last_time.
			long since = p.get("last_time").matches("\\d+") ? Long.parseLong(p.get("last_time")) : 0;
			long last = Math.max(since, catalogueTime);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			for (String section : CATALOGUE) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> c : catalogue) {
					if (c.get("section").equals(section) && (Long) c.get("time") > since) {
						list.add(c.get("entry"));
						last = Math.max(last, (Long) c.get("time"));
					}
				}
				Map<String, Object> s = map("num", list.size());
				s.put("list", list);
				d.put(section, s);
			}
			d.put("last_time", String.valueOf(last));
			return ok(d);
		}
		if (name.equals("putlog")) {
			Map<String, Object> log = map("limit_id", u.id);
			for (String k : new String[] { "phone_style", "sdk_no", "phone_version", "log_content",
					"memo_version" }) {
				log.put(k, p.get(k));
			}
			putlogs.add(log);
			return ok(null);
		}
		return reply(FAIL, null);
	}

	private String register(Map<String, String> p) {
		String email = p.get("email");
		if (email == null || !EMAIL.matcher(email).matches()) {
			return reply(207, null);
		}
		if (byEmail(email) != null) {
			return reply(202, null);
		}
		if (p.get("pw") == null || p.get("pw").length() == 0) {
			return reply(206, null);
		}
		User u = new User();
		u.id = ++lastId;
		u.email = email;
		u.pw = p.get("pw");
		users.add(u);
		return ok(map("limit_id", String.valueOf(u.id)));
	}

	private String login(Map<String, String> p) {
		User u = byEmail(p.get("email"));
		if (u == null) {
			return reply(101, null);
		}
		if (!u.pw.equals(p.get("pw"))) {
			return reply(102, null);
		}
		if (u.imei != null && !u.imei.equals(p.get("imei")) && !"1".equals(p.get("force"))) {
			return reply(104, null);
		}
		u.imei = p.get("imei");
		Map<String, Object> d = map("limit_id", String.valueOf(u.id));
		d.put("balance", u.balance);
		d.put("user_task_cap", u.cap);
		d.put("sys_task_upper_limit", SLOT_LIMIT);
		d.put("exe_times", u.exeTimes);
		d.put("first", u.first);
		d.put("auth_info", new ArrayList<Object>(u.auth.values()));
		d.put("task_info", tasksOf(u, p.get("edit_time")));
		d.put("addr_info", u.pois);
		Map<String, Object> rabbit = map("rabbit_id", "guest");
		rabbit.put("rabbit_token", "guest");
		rabbit.put("queue", "memoplus_user" + u.id);
		rabbit.put("vhost", "/");
		rabbit.put("exchange", PUSH_EXCHANGE);
		rabbit.put("routing_key", Arrays.asList("user" + u.id));
		d.put("rabbit", rabbit);
		push(null, null);
		u.first = false;
		return ok(d);
	}

	private String task(String name, User u, Map<String, String> p) {
		if (name.equals("task_all")) {
			List<Object> list = tasksOf(u, p.get("edit_time"));
			Map<String, Object> d = map("num", list.size());
			d.put("task_cap", u.cap);
			d.put("task_upper_limit", SLOT_LIMIT);
			d.put("exe_times", u.exeTimes);
			d.put("list", list);
			return ok(d);
		}
		if (name.equals("memo_polling_ask")) {
			long since = Long.parseLong(p.get("last_done_time"));
			List<Object> done = new ArrayList<Object>();
			long last = since;
			for (Task t : tasks.values()) {
				if (t.owner == u.id && t.doneTime > since) {
					Map<String, Object> item = map("id", t.id);
					item.put("is_loop", t.data.get("is_loop"));
					item.put("name", t.data.get("name"));
					done.add(item);
					last = Math.max(last, t.doneTime);
				}
			}
			if (done.isEmpty() && u.todo.isEmpty()) {
				return ok(null);
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			if (!done.isEmpty()) {
				Map<String, Object> doneObject = map("list", done);
				doneObject.put("last_done_time", last);
				d.put("done", doneObject);
			}
			if (!u.todo.isEmpty()) {
				d.put("todo", map("list", new ArrayList<Object>(u.todo)));
				u.todo.clear();
			}
			return ok(d);
		}
		if (name.equals("task_create")) {
			int used = 0;
			for (Task t : tasks.values()) {
				if (t.owner == u.id) {
					used++;
				}
			}
			if (used >= u.cap) {
				return reply(2, null);
			}
			Task t = new Task();
			t.id = ++lastId;
			t.owner = u.id;
			edit(t, p);
			tasks.put(t.id, t);
			taskLog(t, "created");
			return ok(map("task_id", t.id));
		}
		Task t = tasks.get(Integer.valueOf(p.get("task_id")));
		if (t == null || t.owner != u.id) {
			return reply(FAIL, null);
		}
		if (name.equals("task_edit")) {
			edit(t, p);
			taskLog(t, "edited");
			return ok(map("task_id", t.id));
		}
		if (name.equals("task_start") || name.equals("task_cancel")) {
			t.status = name.equals("task_start") ? 1 : 0;
			t.editTime = tick();
			taskLog(t, name.equals("task_start") ? "started" : "stopped");
			return ok(null);
		}
		if (name.equals("task_finish")) {
			taskLog(t, "finished");
			if (number(t.data.get("is_loop")) == 0 && t.status != 5) {
				t.status = 5;
				t.editTime = t.doneTime = tick();
			}
			return ok(null);
		}
		if (name.equals("task_delete")) {
			tasks.remove(t.id);
			return ok(null);
		}
		if (name.equals("task_log")) {
			int before = Integer.parseInt(p.get("last_lid"));
			List<Object> list = new ArrayList<Object>();
			for (int k = taskLogs.size() - 1; k >= 0 && list.size() < 100; k--) {
				Rec r = taskLogs.get(k);
				if (r.owner == t.id && r.id < before) {
					list.add(r.out);
					before = r.id;
				}
			}
			Map<String, Object> d = map("num", list.size());
			d.put("last_lid", before);
			d.put("list", list);
			return ok(d);
		}
		return reply(FAIL, null);
	}

	/** Takes task_data as sent; the run status is task_data.status (the status param is always 1). */
	private void edit(Task t, Map<String, String> p) {
		t.data = (Map<String, Object>) Json.read(p.get("task_data"));
		t.status = number(t.data.containsKey("status") ? t.data.get("status") : p.get("status"));
		t.editTime = tick();
	}

	/** The user's tasks edited after editTime ("0" or "null" give all), as the client reads them. */
	private List<Object> tasksOf(User u, String editTime) {
		long since = editTime != null && editTime.matches("\\d+") ? Long.parseLong(editTime) : 0;
		List<Object> list = new ArrayList<Object>();
		for (Task t : tasks.values()) {
			if (t.owner == u.id && t.editTime > since) {
				Map<String, Object> o = new LinkedHashMap<String, Object>(t.data);
				o.put("id", t.id);
				o.put("status", t.status);
				o.put("edit_time", t.editTime);
				// Sent as "3,5"; the client reads one int, the first channel.
				o.put("tchannel", number(String.valueOf(o.get("tchannel")).split(",")[0]));
				o.put("fchannel", number(String.valueOf(o.get("fchannel")).split(",")[0]));
				list.add(o);
			}
		}
		return list;
	}

	private String notification(String name, User u, Map<String, String> p) {
		if (name.equals("notification_create")) {
			Map<?, ?> d = (Map<?, ?>) Json.read(p.get("data"));
			User to = byEmail((String) d.get("receiver"));
			if (to == null) {
				return reply(101, null);
			}
			long time = tick();
			Rec r = rec(notifications, to.id);
			r.kind = "memo";
			r.out.put("title", d.get("title"));
			r.out.put("content", d.get("content"));
			r.out.put("type", to == u ? 0 : 1);
			r.out.put("received_type", d.containsKey("received_type") ? number(d.get("received_type")) : 0);
			r.out.put("status", 0);
			r.out.put("creater", u.email);
			r.out.put("receiver", to.email);
			r.out.put("user_time", time);
			queueEvent(to.id, "SN", time);
			return ok(map("id", r.id));
		}
		if (name.equals("notification_get_all")) {
			String sys = Integer.parseInt(p.get("type")) > 1 ? "sys" : "memo";
			return ok(map("list", page(notifications, u, sys, p.get("since_id"), p.get("dir"),
					Integer.parseInt(p.get("count")))));
		}
		if (name.equals("notification_get_all_polling")) {
			List<Object> memo = page(notifications, u, "memo", p.get("memo_since_id"), "0", Integer.MAX_VALUE);
			List<Object> sys = page(notifications, u, "sys", p.get("sys_since_id"), "0", Integer.MAX_VALUE);
			Map<String, Object> d = map("memo_num", memo.size());
			d.put("sys_num", sys.size());
			d.put("memo", memo);
			d.put("sys", sys);
			return ok(d);
		}
		// notification_read / notification_delete: operation 1 names {id, type} in list; 0 takes
		// the whole tab given by range (0 memo, 1 sys).
		Set<Long> ids = new HashSet<Long>();
		if ("1".equals(p.get("operation"))) {
			for (Object o : (List<?>) Json.read(p.get("list"))) {
				Object id = ((Map<?, ?>) o).get("id");
				if (id != null) {
					ids.add(((Number) id).longValue());
				}
			}
		}
		boolean sysRange = "1".equals(p.get("range"));
		for (Iterator<Rec> it = notifications.iterator(); it.hasNext();) {
			Rec r = it.next();
			boolean picked = "1".equals(p.get("operation")) ? ids.contains((long) r.id)
					: r.kind.equals(sysRange ? "sys" : "memo");
			if (r.owner == u.id && picked) {
				if (name.equals("notification_delete")) {
					it.remove();
				} else {
					r.out.put("status", 1);
				}
			}
		}
		return ok(null);
	}

	/**
	 * Newest first, at most count of the user's records of that kind: dir 0 takes ids above
	 * sinceId, dir 1 ids below it (0 = from the newest). Notification kinds: "memo" for types 0
	 * (task) and 1 (from a user), "sys" for types 2-4.
	 */
	private List<Object> page(List<Rec> recs, User u, String kind, String sinceId, String dir,
			int count) {
		int since = Integer.parseInt(sinceId);
		List<Object> list = new ArrayList<Object>();
		for (int k = recs.size() - 1; k >= 0 && list.size() < count; k--) {
			Rec r = recs.get(k);
			boolean inRange = "0".equals(dir) ? r.id > since : since == 0 || r.id < since;
			if (r.owner == u.id && r.kind.equals(kind) && inRange) {
				list.add(r.out);
			}
		}
		return list;
	}

	/** The OAuth page, authorised at once for uid (query "uid", else the limit_id); null = error. */
	private String oauthPage(Map<String, String> p) {
		User u = p.get("limit_id") == null ? null : byId(Integer.parseInt(p.get("limit_id")));
		if (u == null || p.get("plat_type") == null) {
			return null;
		}
		String uid = p.containsKey("uid") ? p.get("uid") : String.valueOf(u.id);
		Map<String, Object> bind = map("plat_type", Integer.valueOf(p.get("plat_type")));
		bind.put("nick", uid);
		bind.put("uid", uid);
		u.auth.put(Integer.valueOf(p.get("plat_type")), bind);
		Map<String, Object> data = map("uid", uid);
		data.put("un", uid);
		Map<String, Object> result = map("no", 300);
		result.put("data", data);
		// The page must contain the client's "authorising" text (U+6B63 U+5728 U+6388 U+6743); it
		// goes as character references so the reply stays ASCII.
		return "<html><body><p>&#27491;&#22312;&#25480;&#26435;</p><pre>" + Json.write(result)
				+ "</pre></body></html>";
	}

	private String admin(String name, Map<String, String> p) {
		if (name.equals("reply")) {
			int id = staffReply(p.get("email"), p.get("content"));
			return reply(id < 0 ? FAIL : 0, map("id", id));
		}
		if (name.equals("notice")) {
			int id = systemNotice(p.get("email"), Integer.parseInt(p.get("type")), p.get("title"),
					p.get("content"), p.get("url"));
			return reply(id < 0 ? FAIL : 0, map("id", id));
		}
		if (name.equals("trigger")) {
			boolean met = triggerMet(Integer.parseInt(p.get("task_id")), p.get("ext_data"));
			return reply(met ? 0 : FAIL, null);
		}
		if (name.equals("catalogue")) {
			addCatalogue(p.get("section"), (Map<String, Object>) Json.read(p.get("entry")));
			return ok(null);
		}
		if (name.equals("credit")) {
			int balance = creditCoins(p.get("email"), Integer.parseInt(p.get("coins")));
			return reply(balance < 0 ? FAIL : 0, map("balance", balance));
		}
		if (name.equals("outbox")) {
			return ok(outbox());
		}
		if (name.equals("putlog")) {
			return ok(putlogs());
		}
		return reply(FAIL, null);
	}

	// ---- helpers ----

	private static String ok(Object data) {
		return reply(0, data);
	}

	private static String reply(int no, Object data) {
		Map<String, Object> r = map("no", no);
		r.put("data", data == null ? new ArrayList<Object>() : data);
		return Json.write(r);
	}

	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	private static int number(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
	}

	private static String flag(User u, String kind) {
		return u.events.containsKey(kind) ? "1" : "0";
	}

	/** The user's pending events as the push message: {"header":"<SN><FN><TN> flags","body":{kind: time}}. */
	private static Map<String, Object> event(User u) {
		Map<String, Object> event = map("header", flag(u, "SN") + flag(u, "FN") + flag(u, "TN"));
		event.put("body", new LinkedHashMap<String, Object>(u.events));
		return event;
	}

	/** Epoch milliseconds, strictly rising, so edit and event times never tie. */
	private synchronized long tick() {
		lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
		return lastTick;
	}

	private Rec rec(List<Rec> list, int owner) {
		Rec r = new Rec();
		r.id = ++lastId;
		r.owner = owner;
		r.out.put("id", r.id);
		list.add(r);
		return r;
	}

	private void taskLog(Task t, String content) {
		Rec r = rec(taskLogs, t.id);
		r.out.put("time", tick());
		r.out.put("content", content);
	}

	private void balanceLog(User u, int type, int cost, String detail) {
		Rec r = rec(balanceLogs, u.id);
		r.kind = String.valueOf(type);
		r.out.put("type", type);
		r.out.put("cost", cost);
		r.out.put("detail", detail);
		r.out.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	private User byEmail(String email) {
		for (User u : users) {
			if (u.email.equals(email)) {
				return u;
			}
		}
		return null;
	}

	private User byId(int id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}
}
