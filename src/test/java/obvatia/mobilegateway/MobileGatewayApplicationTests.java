/*
 * Boots the whole gateway on a random port against an in-process echo server and checks its
 * endpoints end to end. The echo server's port is published as the second backend, behind a dead
 * address, so every call goes through the skip-to-next path. The tests cover the status text,
 * access rules, relaying, encrypted properties and in-place encryption of a properties file.
 */
package obvatia.mobilegateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jasypt.encryption.StringEncryptor;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import obvatia.mobilegateway.security.PropertyEncryptor;

// Tests run in target/test-classes (see pom.xml): the config/ and trustedCAs/ they use are there.
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class MobileGatewayApplicationTests {

	/**
	 * Static, so it is already listening with a known port when Spring evaluates the dynamic
	 * property below, before the context starts.
	 */
	static final HttpServer absServer = startAbsServer(false);

	@DynamicPropertySource
	static void absServerUri(DynamicPropertyRegistry registry) {
		// Two comma-separated addresses, tried in this order. Nothing should listen on port 1, so
		// reaching the echo server proves the gateway moves past a dead server.
		registry.add("abs.server.uri", () -> "localhost:1,localhost:" + absServer.getAddress().getPort());
	}

	// Echoes "method uri authorization body" and sets a cookie; answers 503 to a path ending in /fail.
	static HttpServer startAbsServer(boolean https) {
		try {
			InetSocketAddress address = new InetSocketAddress("localhost", 0);
			HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
			if (https) {
				char[] password = "changeit".toCharArray();
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (FileInputStream in = new FileInputStream("localhost.p12")) {
					keyStore.load(in, password);
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keyStore, password);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers.getKeyManagers(), null, null);
				((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(sslContext));
			}
			server.createContext("/", exchange -> {
				// getFirst gives null for a missing Authorization header, which prints as null. An
				// empty body leaves the trailing space the tests expect.
				byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ exchange.getRequestHeaders().getFirst("Authorization") + " "
						+ new String(exchange.getRequestBody().readAllBytes())).getBytes();
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.getResponseHeaders().set("Set-Cookie", "session=1");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/fail") ? 503 : 200,
						body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			return server;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	WebTestClient client;

	@Test
	void statusIsConnectedWhenALiveServerFollowsADeadOne() {
		client.get().uri("/").exchange().expectBody(String.class)
				.isEqualTo("ABSMobileGateway is operational and successfully connected to the server.");
	}

	@Test
	void securityOpensActuatorAndRefusesOtherPaths() {
		// Expects actuator health to be open to anonymous callers. Other paths should answer 401
		// without credentials and 403 with any basic credentials.
		client.get().uri("/actuator/health").exchange().expectStatus().isOk();
		client.get().uri("/other").exchange().expectStatus().isUnauthorized();
		client.get().uri("/other").headers(headers -> headers.setBasicAuth("any", "thing")).exchange()
				.expectStatus().isForbidden();
	}

	@Test
	void forwardsRequestsWithAnyBasicCredentialsAndRelaysTheAnswer() {
		// The Authorization header arrives as setBasicAuth built it and the query survives. The
		// backend's Content-Type and Set-Cookie come back, and the bodiless GET leaves a trailing
		// space.
		client.get().uri("/absmobilerestservices/rest/items?x=1").headers(headers -> headers.setBasicAuth("any", "thing"))
				.exchange().expectStatus().isOk().expectHeader().contentType("text/plain").expectHeader()
				.valueEquals("Set-Cookie", "session=1").expectBody(String.class)
				.isEqualTo("GET /absmobilerestservices/rest/items?x=1 Basic YW55OnRoaW5n ");
		// Without credentials the forward path still passes and the echo prints null; the form
		// body arrives encoded as a=1.
		client.post().uri("/absmobilerestservices/rest/items").body(BodyInserters.fromFormData("a", "1")).exchange()
				.expectBody(String.class).isEqualTo("POST /absmobilerestservices/rest/items null a=1");
		// The backend's 503 is relayed as is rather than being turned into 502.
		client.get().uri("/absmobilerestservices/rest/fail").exchange().expectStatus().isEqualTo(503);
	}

	@Test
	void encryptedPropertiesAreReadAsPlaintext(@Value("${abs.ci-tag.password}") String password) {
		assertEquals("secret", password);
	}

	@Autowired
	PropertyEncryptor propertyEncryptor;

	@Autowired
	@Qualifier("jasyptStringEncryptor")
	StringEncryptor encryptor;

	@Test
	void plaintextSecretsAreEncryptedInPlaceAndOthersKept() throws Exception {
		// Resolved from target/test-classes, this is target/config/application.properties;
		// Files.write replaces any existing content.
		Path file = Path.of("../config/application.properties");
		Files.createDirectories(file.getParent());
		// Lines that must survive unchanged: a value already wrapped in ENC(...), an empty value,
		// and a plain value under a different key.
		List<String> kept = List.of("abs.item-dispense.password=ENC(x)", "abs.linen-assistant.password=",
				"abs.other.password=plain");
		Files.write(file, List.of("abs.ci-tag.password=secret", kept.get(0), kept.get(1), kept.get(2)));

		// Called directly, without an event, so it rewrites the file just written.
		propertyEncryptor.onApplicationEvent(null);

		List<String> lines = Files.readAllLines(file);
		// The regex keeps only what sits inside ENC(...); for example,
		// abs.ci-tag.password=ENC(abc) gives abc. Decrypting that with the same encryptor bean
		// must yield the original value.
		assertEquals("secret", encryptor.decrypt(lines.get(0).replaceFirst("^abs.ci-tag.password=ENC\\((.+)\\)$", "$1")));
		assertEquals(kept, lines.subList(1, 4));
	}
}
