// Starts the stand-ins for the app's backend and for Foursquare's venue search on localhost (see BackendStub, FoursquareStub).
package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServers {

	private static boolean started = false;

	private StubServers() {
	}

	/**
	 * Starts both servers, on the ports of the system properties stub.backend.port (default 8710)
	 * and stub.foursquare.port (default 8711). Does nothing the second time in a JVM, and leaves a
	 * port alone that is already bound (e.g. by a server started elsewhere).
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		serve(Integer.getInteger("stub.backend.port", 8710), new BackendStub());
		serve(Integer.getInteger("stub.foursquare.port", 8711), new FoursquareStub());
		started = true;
	}

	private static void serve(int port, HttpHandler handler) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", handler);
			server.setExecutor(Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "stub-server-" + port);
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		} catch (BindException e) {
			// already served on this port
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Backend stand-in on http://localhost:" + Integer.getInteger("stub.backend.port", 8710)
				+ ", Foursquare stand-in on http://localhost:" + Integer.getInteger("stub.foursquare.port", 8711));
		Thread.currentThread().join();
	}
}
