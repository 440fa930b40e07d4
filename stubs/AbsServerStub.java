// Stand-in for the ABS server, which is another program and can't be had here: a plain HTTP server on the JDK,
// started by hand beside the gateway with `java stubs/AbsServerStub.java [port] [keystore.p12 password]`.
// It answers GET /monitoring/webServerStatus, and echoes every request under /absmobilerestservices/rest/:
// its method, path with query, Authorization header and body. Given a PKCS12 keystore, it serves HTTPS instead.

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AbsServerStub {

	public static void main(String[] args) throws Exception {
		InetSocketAddress address = new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		HttpServer server;
		if (args.length > 2) {
			char[] password = args[2].toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(args[1])) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, password);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/monitoring/webServerStatus", exchange -> reply(exchange, "ABS server is running"));
		server.createContext("/absmobilerestservices/rest/", exchange -> reply(exchange,
				exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\nAuthorization: "
						+ exchange.getRequestHeaders().getFirst("Authorization") + "\n"
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.start();
		System.out.println("ABS server stand-in listening on port " + server.getAddress().getPort()
				+ (args.length > 2 ? " (HTTPS)" : " (HTTP)"));
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
