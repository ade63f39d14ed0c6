// Stand-in servers: starts the resolver and Twitter stand-ins in this process, on 127.0.0.1:80 only,
// for the Robolectric tests and the start (the hosts file maps the code's hosts to 127.0.0.1).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server holding every stand-in context: {@code /resolver/}, {@code /wallet}, {@code /share}
 * ({@link ResolverServer}) and {@code /oauth/}, {@code /1.1/} ({@link TwitterServer}).
 */
public final class StandInServers {

	private static HttpServer mServer;
	private static ExecutorService mExecutor;

	private StandInServers() {
	}

	/** Starts the server unless it already runs in this class loader. */
	public static synchronized void start() {
		if (mServer != null) {
			return;
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 80), 0);
			ResolverServer.register(server);
			TwitterServer.register(server);
			mExecutor = Executors.newCachedThreadPool();
			server.setExecutor(mExecutor);
			server.start();
			mServer = server;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot bind 127.0.0.1:80", e);
		}
	}

	public static synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			mServer = null;
		}
	}

	/** For the start: runs until the process is ended. */
	public static void main(String[] args) {
		start();
		System.out.println("stand-in servers listening on 127.0.0.1:80");
	}
}
