// Stand-in for the barcode resolver service (http://app.sby.es.codeservice.example/resolver/barcoderesolver)
// and the coupon wallet and share pages of the same host: a small working lookup service for tests and the start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Does the lookup's work from the code it is sent (no canned answers), keeps each user's history,
 * likes, profiles and short links in memory, and answers in the formats the app's parsers read.
 * <p>
 * Requests are told apart by {@code action}: none = lookup ({@code barcode}, {@code btype},
 * {@code source}); {@code history}, {@code deletehistory&id=N}, {@code deletehistoryall};
 * {@code userprofile}; {@code activate} (always refused); and two the app's missing classes use:
 * <ul>
 * <li>{@code action=like&barcode=V}: one like per userid per barcode; answers
 * {@code <response><like status="ok" count="N"/></response>} when this like was added, or
 * {@code status="liked"} (count unchanged) when this user had already liked it.
 * {@code action=likecount&barcode=V} answers {@code <response><like status="ok" count="N"/></response>}.</li>
 * <li>{@code action=shorten&url=<URL-encoded long url>}: answers
 * {@code <response><shorturl>http://app.sby.es.codeservice.example/resolver/s/N</shorturl></response>};
 * a GET of that short link answers a 302 to the long URL.</li>
 * </ul>
 */
public class ResolverServer implements HttpHandler {

	static final String BASE = "http://app.sby.es.codeservice.example";
	static final String RESOLVER = BASE + "/resolver/barcoderesolver";

	private static final List<String> mRequests = new ArrayList<>();
	private static final List<Map<String, String>> mProfiles = new ArrayList<>();
	private static final Map<String, LinkedList<Scan>> mHistory = new HashMap<>();
	private static final Map<String, Set<String>> mLikes = new HashMap<>();
	private static final List<String> mLongUrls = new ArrayList<>();
	private static int mNextId = 1;
	private static volatile boolean mDown;
	private static volatile boolean mNoContent;

	/** One answered lookup of a user, as the history list shows it. */
	private static class Scan {
		int id;
		long time;
		String title, icon, target, barcode, btype;
	}

	static void register(HttpServer server) {
		server.createContext("/resolver/", new ResolverServer());
		HttpHandler page = ex -> {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			boolean wallet = ex.getRequestURI().getPath().startsWith("/wallet");
			send(ex, 200, "text/html; charset=UTF-8", html(wallet ? "Coupon wallet" : "Shared scan",
					wallet ? "No coupons saved yet for " + p.getOrDefault("userid", "you") + "."
							: p.getOrDefault("barcode", "") + " (" + p.getOrDefault("btype", "") + ")"));
		};
		server.createContext("/wallet", page);
		server.createContext("/share", page);
	}

	/** Test hook: the raw query strings of every barcoderesolver request received, oldest first. */
	public static synchronized List<String> requests() {
		return new ArrayList<>(mRequests);
	}

	/** Test hook: the decoded parameters of every {@code action=userprofile} request (survey and communities). */
	public static synchronized List<Map<String, String>> profiles() {
		return new ArrayList<>(mProfiles);
	}

	/** Test hook: forgets requests, history, likes, profiles and short links, and comes back up. */
	public static synchronized void clear() {
		mRequests.clear();
		mProfiles.clear();
		mHistory.clear();
		mLikes.clear();
		mLongUrls.clear();
		mDown = false;
		mNoContent = false;
	}

	/** Test hook: while down, every /resolver/ request gets HTTP 503 (it is still listed in requests()). */
	public static void setDown(boolean down) {
		mDown = down;
	}

	/** Test hook: while set, every /resolver/ request gets HTTP 204 with no body (it is still listed in requests()). */
	public static void setNoContent(boolean noContent) {
		mNoContent = noContent;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		Map<String, String> p = params(query);
		synchronized (ResolverServer.class) {
			if (path.equals("/resolver/barcoderesolver")) {
				mRequests.add(query);
			}
		}
		if (mDown) {
			send(ex, 503, "text/html; charset=UTF-8", html("Service unavailable", "The resolver is down."));
		} else if (mNoContent) {
			ex.sendResponseHeaders(204, -1);
			ex.close();
		} else if (path.equals("/resolver/barcoderesolver")) {
			resolve(ex, query, p);
		} else if (path.startsWith("/resolver/s/")) {
			String target = null;
			synchronized (ResolverServer.class) {
				try {
					target = mLongUrls.get(Integer.parseInt(path.substring(12)) - 1);
				} catch (RuntimeException e) {
				}
			}
			if (target == null) {
				send(ex, 404, "text/html; charset=UTF-8", html("Not found", "Unknown short link."));
			} else {
				ex.getResponseHeaders().set("Location", target);
				send(ex, 302, "text/html; charset=UTF-8", html("Moved", target));
			}
		} else if (path.equals("/resolver/product")) {
			send(ex, 200, "text/html; charset=UTF-8", html("Product " + p.get("code"), "Prices and details of product " + p.get("code") + "."));
		} else if (path.equals("/resolver/search")) {
			send(ex, 200, "text/html; charset=UTF-8", html("Search: " + p.get("q"), "Web results for " + p.get("q") + "."));
		} else if (path.equals("/resolver/page")) {
			send(ex, 200, "text/html; charset=UTF-8", html("Scanned code", p.getOrDefault("barcode", "")));
		} else {
			send(ex, 404, "text/html; charset=UTF-8", html("Not found", path));
		}
	}

	private static synchronized void resolve(HttpExchange ex, String query, Map<String, String> p) throws IOException {
		String action = p.get("action");
		String user = p.getOrDefault("userid", "");
		LinkedList<Scan> history = mHistory.computeIfAbsent(user, u -> new LinkedList<>());
		if (action == null) {
			xml(ex, 200, lookup(query, p, history));
		} else if (action.equals("history")) {
			xml(ex, 200, history(user, history));
		} else if (action.equals("deletehistory")) {
			history.removeIf(s -> String.valueOf(s.id).equals(p.get("id")));
			xml(ex, 200, history(user, history));
		} else if (action.equals("deletehistoryall")) {
			history.clear();
			xml(ex, 200, history(user, history));
		} else if (action.equals("userprofile")) {
			mProfiles.add(p);
			boolean answered = p.containsKey("communityid") || !p.getOrDefault("gender", "").isEmpty()
					|| !p.getOrDefault("agerange", "").isEmpty();
			xml(ex, answered ? 200 : 400, "<response><system type=\"status\"><property name=\"code\">" + (answered ? 200 : 400)
					+ "</property><property name=\"message\">" + (answered ? "Thank you" : "Could not save your answers: none given")
					+ "</property></system></response>");
		} else if (action.equals("like") || action.equals("likecount")) {
			Set<String> users = mLikes.computeIfAbsent(p.getOrDefault("barcode", ""), b -> new HashSet<>());
			boolean added = action.equals("likecount") || users.add(user);
			xml(ex, 200, "<response><like status=\"" + (added ? "ok" : "liked") + "\" count=\"" + users.size() + "\"/></response>");
		} else if (action.equals("shorten") && !p.getOrDefault("url", "").isEmpty()) {
			mLongUrls.add(p.get("url"));
			xml(ex, 200, "<response><shorturl>" + BASE + "/resolver/s/" + mLongUrls.size() + "</shorturl></response>");
		} else if (action.equals("activate")) {
			// No <envelope>: SDKManager.parseLicXML fails, so updateLicense returns false and keeps the licence.
			xml(ex, 200, "<response><system type=\"status\"><property name=\"code\">403</property>"
					+ "<property name=\"message\">Activation refused</property></system></response>");
		} else {
			xml(ex, 400, "<response><system type=\"status\"><property name=\"code\">400</property>"
					+ "<property name=\"message\">Unknown request</property></system></response>");
		}
	}

	/** Builds the actions of a code; an unknown code type gives the not-found reply. */
	private static String lookup(String query, Map<String, String> p, LinkedList<Scan> history) {
		String code = p.getOrDefault("barcode", "");
		String btype = p.getOrDefault("btype", "");
		String codeAttrs = " barcode=\"" + esc(code) + "\" btype=\"" + esc(btype) + "\"";
		boolean known = btype.equals("qr") || btype.equals("dm") || btype.equals("ez") || btype.equals("[E0")
				|| btype.equals("text") || (btype.length() > 1 && btype.startsWith("Z"));
		if (!known || code.isEmpty()) {
			return "<response><codeset title=\"Code not found\"" + codeAttrs + "/></response>";
		}
		String wp = BASE + "/resolver/page?barcode=" + enc(code);
		String lower = code.toLowerCase(Locale.US);
		String title, icon, actions;
		if (code.matches("\\d{8}|\\d{12}|\\d{13}")) {
			title = "Product " + code;
			icon = "icon_1d";
			actions = action("Product page", 7, " handler=\"webview\"", wp, prop("url", BASE + "/resolver/product?code=" + code))
					+ action("Search the web", 7, " handler=\"webview\"", wp, prop("url", BASE + "/resolver/search?q=" + code));
		} else if (lower.matches("https?://\\S+")) {
			title = host(code);
			icon = "icon_web";
			actions = action("Open " + title, 7, " handler=\"webview\" prompt=\"" + esc(code) + "\"", wp, prop("url", code));
		} else if (lower.startsWith("tel:")) {
			title = "Phone " + code.substring(4);
			icon = "icon_tel";
			actions = action("Call", 1, "", wp, prop("num", code.substring(4)));
		} else if (lower.startsWith("smsto:") || lower.startsWith("sms:") || lower.startsWith("mmsto:") || lower.startsWith("mms:")) {
			boolean mms = lower.startsWith("mms");
			String[] m = message(code);
			title = (mms ? "MMS " : "SMS ") + m[0];
			icon = mms ? "icon_mms" : "icon_sms";
			actions = mms ? action("Send MMS", 5, "", wp, prop("num", m[0]) + prop("subject", m[1]) + prop("body", m[2]))
					: action("Send SMS", 3, "", wp, prop("num", m[0]) + prop("text", m[2]));
		} else if (lower.startsWith("matmsg:") || lower.startsWith("mailto:")) {
			String to, subject, body;
			if (lower.startsWith("matmsg:")) {
				Map<String, String> f = fields(code.substring(7));
				to = f.getOrDefault("TO", "");
				subject = f.getOrDefault("SUB", "");
				body = f.getOrDefault("BODY", "");
			} else {
				int q = code.indexOf('?');
				Map<String, String> f = params(q < 0 ? "" : code.substring(q + 1));
				to = dec(q < 0 ? code.substring(7) : code.substring(7, q));
				subject = f.getOrDefault("subject", "");
				body = f.getOrDefault("body", "");
			}
			title = "E-mail " + to;
			icon = "icon_email";
			actions = action("Send e-mail", 4, "", wp, prop("to", to) + prop("subject", subject) + prop("body", body));
		} else if (lower.startsWith("mecard:") || lower.startsWith("begin:vcard")) {
			String[] c = lower.startsWith("mecard:") ? meCard(code.substring(7)) : vCard(code);
			title = !c[0].isEmpty() ? c[0] : (c[1] + " " + c[2]).trim();
			icon = "icon_contact";
			String bday = c[11].replace("-", "");
			actions = action("Add contact", 2, "", wp, prop("name", c[0]) + prop("fname", c[1]) + prop("lname", c[2])
					+ prop("telcel", c[3]) + prop("telhome", c[4]) + prop("telwork", c[5]) + prop("email", c[6])
					+ prop("email2", c[7]) + prop("address", c[8]) + prop("company", c[9]) + prop("jobtitle", c[10])
					+ (bday.matches("\\d{8}") ? "<property name=\"birthday\" type=\"date\" yr=\"" + bday.substring(0, 4) + "\" mon=\""
					+ Integer.parseInt(bday.substring(4, 6)) + "\" dat=\"" + Integer.parseInt(bday.substring(6, 8)) + "\"/>" : "")
					+ prop("website", c[12]) + prop("notes", c[13]));
		} else if (lower.contains("begin:vevent")) {
			Map<String, String> f = lines(code);
			title = f.getOrDefault("SUMMARY", "Event");
			icon = "icon_calendar";
			actions = action("Add event", 8, "", wp, prop("summary", f.get("SUMMARY")) + date("startdate", f.get("DTSTART"))
					+ date("enddate", f.get("DTEND")) + prop("location", f.get("LOCATION")));
		} else {
			title = code.length() > 40 ? code.substring(0, 40) + "..." : code;
			icon = "icon_note";
			actions = action("Show note", 9, "", wp, prop("message", code));
		}
		Scan s = new Scan();
		s.id = mNextId++;
		s.time = System.currentTimeMillis();
		s.title = title;
		s.icon = icon;
		s.barcode = code;
		s.btype = btype;
		StringBuilder target = new StringBuilder();
		for (String pair : query.split("&")) {
			String name = pair.split("=", 2)[0];
			if (!name.isEmpty() && !name.equals("source") && !name.equals("latitude") && !name.equals("longitude")) {
				target.append(target.length() > 0 ? "&" : "").append(pair);
			}
		}
		s.target = target.toString();
		history.addFirst(s);
		return "<response><codeset title=\"" + esc(title) + "\"" + codeAttrs + ">" + actions + "</codeset></response>";
	}

	/** The history reply of one user, newest first; also the reply of both deletes. */
	private static String history(String user, List<Scan> history) {
		SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder b = new StringBuilder("<response><deletehistoryall>")
				.append(esc(RESOLVER + "?action=deletehistoryall&userid=" + enc(user))).append("</deletehistoryall>");
		if (history.isEmpty()) {
			return b.append("<history/></response>").toString();
		}
		b.append("<history>");
		for (Scan s : history) {
			b.append("<historyitem>").append(hprop("line1_text", s.title)).append(hprop("line2_text", f.format(s.time)))
					.append(hprop("img_res_id", s.icon)).append(hprop("target", s.target)).append(hprop("share_text", s.title))
					.append(hprop("share_linkurl", BASE + "/share?barcode=" + enc(s.barcode) + "&btype=" + enc(s.btype)))
					.append(hprop("deletehistory_linkurl", RESOLVER + "?action=deletehistory&userid=" + enc(user) + "&id=" + s.id))
					.append("</historyitem>");
		}
		return b.append("</history></response>").toString();
	}

	/** {num, subject, body} of SMSTO:/MMSTO:num:text or sms:/mms:num?subject=..&body=.. */
	private static String[] message(String code) {
		String rest = code.substring(code.indexOf(':') + 1);
		String lower = code.toLowerCase(Locale.US);
		if (lower.startsWith("smsto:") || lower.startsWith("mmsto:")) {
			String[] parts = rest.split(":", 2);
			return new String[] { parts[0], "", parts.length > 1 ? parts[1] : "" };
		}
		int q = rest.indexOf('?');
		Map<String, String> f = params(q < 0 ? "" : rest.substring(q + 1));
		return new String[] { q < 0 ? rest : rest.substring(0, q), f.getOrDefault("subject", ""), f.getOrDefault("body", "") };
	}

	/** Contact fields: name, fname, lname, telcel, telhome, telwork, email, email2, address, company, jobtitle, birthday, website, notes. */
	private static String[] meCard(String body) {
		String[] c = new String[14];
		Arrays.fill(c, "");
		for (String[] kv : split(body)) {
			String v = kv[1];
			switch (kv[0]) {
				case "N":
					int comma = v.indexOf(',');
					if (comma < 0) {
						c[0] = v;
					} else {
						c[2] = v.substring(0, comma).trim();
						c[1] = v.substring(comma + 1).trim();
					}
					break;
				case "TEL": put(c, v, 3, 4, 5); break;
				case "EMAIL": put(c, v, 6, 7); break;
				case "ADR": c[8] = join(v.split(",")); break;
				case "ORG": c[9] = v; break;
				case "TITLE": c[10] = v; break;
				case "BDAY": c[11] = v; break;
				case "URL": c[12] = v; break;
				case "NOTE": c[13] = v; break;
				default: break;
			}
		}
		return c;
	}

	/** The same fields as meCard, from a vCard (N, FN, TEL;TYPE=.., EMAIL, ADR, ORG, TITLE, BDAY, URL, NOTE). */
	private static String[] vCard(String code) {
		String[] c = new String[14];
		Arrays.fill(c, "");
		for (String line : code.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String head = line.substring(0, colon).toUpperCase(Locale.US);
			String name = head.split(";")[0];
			String v = line.substring(colon + 1).trim();
			String[] parts = v.split("(?<!\\\\);", -1);
			for (int i = 0; i < parts.length; i++) {
				parts[i] = parts[i].replace("\\n", " ").replace("\\", "").trim();
			}
			switch (name) {
				case "FN": c[0] = parts[0]; break;
				case "N":
					c[2] = parts[0];
					c[1] = parts.length > 1 ? parts[1] : "";
					break;
				case "TEL":
					if (head.contains("CELL")) c[3] = parts[0];
					else if (head.contains("HOME")) c[4] = parts[0];
					else if (head.contains("WORK")) c[5] = parts[0];
					else put(c, parts[0], 3, 4, 5);
					break;
				case "EMAIL": put(c, parts[0], 6, 7); break;
				case "ADR": c[8] = join(parts); break;
				case "ORG": c[9] = parts[0]; break;
				case "TITLE": c[10] = parts[0]; break;
				case "BDAY": c[11] = parts[0]; break;
				case "URL": c[12] = v; break;
				case "NOTE": c[13] = parts[0]; break;
				default: break;
			}
		}
		return c;
	}

	/** The non-empty parts of an address, joined with ", ". */
	private static String join(String[] parts) {
		StringBuilder a = new StringBuilder();
		for (String part : parts) {
			if (!part.trim().isEmpty()) {
				a.append(a.length() > 0 ? ", " : "").append(part.trim());
			}
		}
		return a.toString();
	}

	private static void put(String[] c, String v, int... slots) {
		for (int slot : slots) {
			if (c[slot].isEmpty()) {
				c[slot] = v;
				return;
			}
		}
	}

	/** KEY:value pairs of a MECARD/MATMSG body, split on unescaped ';' with '\' escapes removed. */
	private static List<String[]> split(String body) {
		List<String[]> out = new ArrayList<>();
		for (String field : body.split("(?<!\\\\);")) {
			int colon = field.indexOf(':');
			if (colon > 0) {
				out.add(new String[] { field.substring(0, colon).trim().toUpperCase(Locale.US),
						field.substring(colon + 1).replaceAll("\\\\(.)", "$1") });
			}
		}
		return out;
	}

	private static Map<String, String> fields(String body) {
		Map<String, String> f = new HashMap<>();
		for (String[] kv : split(body)) {
			f.putIfAbsent(kv[0], kv[1]);
		}
		return f;
	}

	/** NAME:value lines of an iCalendar event (parameters after ';' in the name dropped). */
	private static Map<String, String> lines(String code) {
		Map<String, String> f = new HashMap<>();
		for (String line : code.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				f.putIfAbsent(line.substring(0, colon).split(";")[0].trim().toUpperCase(Locale.US),
						line.substring(colon + 1).replace("\\,", ",").replace("\\;", ";").trim());
			}
		}
		return f;
	}

	/** A calendar date property from yyyyMMdd['T'HHmmss['Z']], read as UTC; "" when absent or unreadable. */
	private static String date(String name, String v) {
		if (v == null || !v.matches("\\d{8}(T\\d{4,6}Z?)?")) {
			return "";
		}
		boolean time = v.length() > 8;
		return "<property name=\"" + name + "\" type=\"date\" yr=\"" + v.substring(0, 4) + "\" mon=\"" + Integer.parseInt(v.substring(4, 6))
				+ "\" dat=\"" + Integer.parseInt(v.substring(6, 8)) + "\" hr=\"" + (time ? Integer.parseInt(v.substring(9, 11)) : 0)
				+ "\" min=\"" + (time ? Integer.parseInt(v.substring(11, 13)) : 0) + "\"/>";
	}

	/** An action written compact, every child typed (contact and calendar drop an action otherwise). */
	private static String action(String title, int typeid, String attrs, String wpexecurl, String props) {
		return "<action title=\"" + esc(title) + "\" typeid=\"" + typeid + "\"" + attrs + ">" + props
				+ prop("wpexecurl", wpexecurl) + "</action>";
	}

	private static String prop(String name, String value) {
		return value == null || value.isEmpty() ? "" : "<property name=\"" + name + "\" type=\"tx\">" + esc(value) + "</property>";
	}

	private static String hprop(String name, String value) {
		return "<property name=\"" + name + "\">" + esc(value) + "</property>";
	}

	private static String host(String url) {
		try {
			String host = URI.create(url).getHost();
			return host != null ? host : url;
		} catch (RuntimeException e) {
			return url;
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> p = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty()) {
					p.putIfAbsent(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
				}
			}
		}
		return p;
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;").replace("\n", "&#10;");
	}

	static String html(String title, String text) {
		return "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(text)
				+ "</p></body></html>";
	}

	private static void xml(HttpExchange ex, int status, String xml) throws IOException {
		send(ex, status, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
	}

	/** Sends a reply with a body. */
	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		ex.close();
	}
}
