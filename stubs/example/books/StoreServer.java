/*
 * Stand-in for the store's server (books.example), which can't be reached from here: a small HTTP
 * server on 127.0.0.1 over a folder. fileDownload.jsp?fileId=ID answers the file ID.epub, the
 * promo-code check promocode.jsp always answers "0" (not valid), and any other path answers the
 * file named by its last segment, else 404. The app reaches it through the JVM's http.proxyHost
 * and http.proxyPort. Run: java stubs/example/books/StoreServer.java FOLDER PORT
 */
package example.books;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class StoreServer {
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				URI uri = exchange.getRequestURI();
				String path = uri.getPath();
				byte[] body = null;
				if (path.endsWith("/promocode.jsp")) {
					body = "0".getBytes();
				} else {
					String name = path.substring(path.lastIndexOf('/') + 1);
					if (name.equals("fileDownload.jsp")) {
						name = String.valueOf(uri.getQuery()).replaceAll(".*fileId=([^&]*).*", "$1") + ".epub";
					}
					File file = new File(folder, name);
					if (file.isFile()) {
						body = Files.readAllBytes(file.toPath());
					}
				}
				exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}
}
