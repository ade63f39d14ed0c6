// Stand-in for Twitter's sign-in (OAuth 1.0a) and posting API at api.twitter.com, as twitter4j 4.0.7 calls it
// through stubs/servers/twitter4j.properties (plain http, host mapped to 127.0.0.1). No signatures are checked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Issues request tokens, sends the signed-in user back to the app's callback with a verifier,
 * trades it for an access token, and then accepts the user's tweets and follows while that token
 * stays issued; anything else gets Twitter's 401 reply.
 */
public class TwitterServer implements HttpHandler {

	static final long USER_ID = 4242;
	static final String SCREEN_NAME = "standin_user";

	/** A status received: the text and the access token that posted it. */
	public static final class Tweet {
		public final String token, text;

		Tweet(String token, String text) {
			this.token = token;
			this.text = text;
		}
	}

	/** request token → {secret, callback, verifier} */
	private static final Map<String, String[]> mRequestTokens = new HashMap<>();
	/** access token → secret */
	private static final Map<String, String> mAccessTokens = new HashMap<>();
	private static final List<Tweet> mTweets = new ArrayList<>();
	private static final List<String> mFollows = new ArrayList<>();
	private static int mNext = 1;

	static void register(HttpServer server) {
		TwitterServer handler = new TwitterServer();
		server.createContext("/oauth/", handler);
		server.createContext("/1.1/", handler);
	}

	/** Test hook: the statuses posted, oldest first. */
	public static synchronized List<Tweet> tweets() {
		return new ArrayList<>(mTweets);
	}

	/** Test hook: the screen names followed, oldest first. */
	public static synchronized List<String> follows() {
		return new ArrayList<>(mFollows);
	}

	/** Test hook: every issued access token stops working, so the next call gets 401. */
	public static synchronized void revokeAll() {
		mAccessTokens.clear();
	}

	/** Test hook: forgets tokens, tweets and follows. */
	public static synchronized void clear() {
		mRequestTokens.clear();
		mAccessTokens.clear();
		mTweets.clear();
		mFollows.clear();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// OAuth parameters: the Authorization header first, then the form body and the query.
		Map<String, String> p = new HashMap<>();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
			while (m.find()) {
				p.put(m.group(1), ResolverServer.dec(m.group(2)));
			}
		}
		ResolverServer.params(body).forEach(p::putIfAbsent);
		ResolverServer.params(ex.getRequestURI().getRawQuery()).forEach(p::putIfAbsent);
		synchronized (TwitterServer.class) {
			if (path.equals("/oauth/request_token")) {
				String token = "rt" + mNext++;
				mRequestTokens.put(token, new String[] { token + "secret", p.getOrDefault("oauth_callback", "oob"), null });
				form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
				String[] request = mRequestTokens.get(p.get("oauth_token"));
				if (request == null) {
					ResolverServer.send(ex, 401, "text/html; charset=UTF-8", ResolverServer.html("Twitter", "This sign-in link is no longer valid."));
					return;
				}
				// The user approves: the browser is sent back to the app with a verifier.
				request[2] = "v" + mNext++;
				String back = request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + p.get("oauth_token")
						+ "&oauth_verifier=" + request[2];
				ex.getResponseHeaders().set("Location", back);
				ResolverServer.send(ex, 302, "text/html; charset=UTF-8", ResolverServer.html("Twitter", "Redirecting you back to the app."));
			} else if (path.equals("/oauth/access_token")) {
				String[] request = mRequestTokens.get(p.get("oauth_token"));
				if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
					form(ex, 401, "Invalid request token or verifier.");
					return;
				}
				mRequestTokens.remove(p.get("oauth_token"));
				String token = USER_ID + "-at" + mNext++;
				mAccessTokens.put(token, token + "secret");
				form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&user_id=" + USER_ID
						+ "&screen_name=" + SCREEN_NAME);
			} else if (!mAccessTokens.containsKey(p.get("oauth_token"))) {
				json(ex, 401, "{\"errors\":[{\"message\":\"Invalid or expired token.\",\"code\":89}]}");
			} else if (path.equals("/1.1/account/verify_credentials.json") || path.equals("/1.1/users/show.json")) {
				json(ex, 200, user(USER_ID, "Stand-in User", SCREEN_NAME));
			} else if (path.equals("/1.1/statuses/update.json") && p.containsKey("status")) {
				// Repeated texts are all kept and accepted here, while Twitter rejects a status
				// that repeats the last one with error 187.
				mTweets.add(new Tweet(p.get("oauth_token"), p.get("status")));
				// Ids count up from 1001 here, while Twitter's status ids are large time-based
				// numbers.
				long id = 1000 + mTweets.size();
				json(ex, 200, "{\"created_at\":\"" + date() + "\",\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\""
						+ jsonEsc(p.get("status")) + "\",\"source\":\"stand-in\",\"truncated\":false,\"favorited\":false,"
						+ "\"retweeted\":false,\"retweet_count\":0,\"favorite_count\":0,\"lang\":\"en\",\"entities\":"
						+ "{\"hashtags\":[],\"symbols\":[],\"user_mentions\":[],\"urls\":[]},\"user\":"
						+ user(USER_ID, "Stand-in User", SCREEN_NAME) + "}");
			} else if (path.equals("/1.1/friendships/create.json") && p.containsKey("screen_name")) {
				mFollows.add(p.get("screen_name"));
				// The followed account's id is the absolute hash of its screen name here, not the
				// account id Twitter returns.
				json(ex, 200, user(Math.abs(p.get("screen_name").hashCode()), p.get("screen_name"), p.get("screen_name")));
			} else {
				json(ex, 404, "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
			}
		}
	}

	private static String user(long id, String name, String screenName) {
		int statuses = id == USER_ID ? mTweets.size() : 0;
		// Followers are always 12 here, while Twitter gives the account's real count.
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"name\":\"" + jsonEsc(name) + "\",\"screen_name\":\""
				+ jsonEsc(screenName) + "\",\"location\":\"\",\"description\":\"\",\"url\":null,\"protected\":false,"
				+ "\"verified\":false,\"followers_count\":12,\"friends_count\":" + (id == USER_ID ? mFollows.size() : 0)
				+ ",\"listed_count\":0,\"favourites_count\":0,\"statuses_count\":" + statuses + ",\"created_at\":\"" + date()
				+ "\",\"lang\":\"en\",\"profile_image_url\":\"http://api.twitter.com/images/" + id
				+ ".png\",\"profile_image_url_https\":\"https://api.twitter.com/images/" + id + ".png\"}";
	}

	/** Twitter's date format, e.g. "Wed Mar 05 14:30:00 +0000 2030". */
	private static String date() {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private static String jsonEsc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private static void form(HttpExchange ex, int status, String body) throws IOException {
		ResolverServer.send(ex, status, "text/plain; charset=UTF-8", body);
	}

	private static void json(HttpExchange ex, int status, String body) throws IOException {
		ResolverServer.send(ex, status, "application/json; charset=UTF-8", body);
	}
}
