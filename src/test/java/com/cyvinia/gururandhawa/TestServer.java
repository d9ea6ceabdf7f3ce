package com.cyvinia.gururandhawa;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on this machine's loopback for the tests: /song.mp3 is audio, /page.html an
 * HTML page, and anything else 404.
 */
final class TestServer implements AutoCloseable {

	static final byte[] AUDIO = new byte[200 * 1024];

	private final HttpServer server;

	TestServer() throws IOException {
		// Port 0 asks the system for a free port, which url reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int code = 200;
			byte[] body = AUDIO;
			if (path.endsWith(".mp3")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			} else {
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				code = path.equals("/page.html") ? 200 : 404;
				body = (code == 200 ? "<html>not audio</html>" : "missing").getBytes("UTF-8");
			}
			// Passing the exact body length sets Content-Length before the body is written.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
