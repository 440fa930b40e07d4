/*
 * Runs the gateway with abs.server.ssl.enabled set against an HTTPS echo server whose certificate
 * is self-signed. It checks that the status check and a forwarded call both succeed over TLS.
 */
package obvatia.mobilegateway;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import com.sun.net.httpserver.HttpServer;

// The HTTPS server's self-signed certificate lies in src/test/resources/trustedCAs.
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "abs.server.ssl.enabled=true")
class TrustedCaTests {

	/**
	 * Its own HTTPS server, separate from the HTTP one in the other test class.
	 */
	static final HttpServer absServer = MobileGatewayApplicationTests.startAbsServer(true);

	@DynamicPropertySource
	static void absServerUri(DynamicPropertyRegistry registry) {
		// A single backend address with no dead one before it.
		registry.add("abs.server.uri", () -> "localhost:" + absServer.getAddress().getPort());
	}

	@Autowired
	WebTestClient client;

	@Test
	void reachesAnHttpsServerWhoseCaLiesInTrustedCAs() {
		client.get().uri("/").exchange().expectBody(String.class)
				.isEqualTo("ABSMobileGateway is operational and successfully connected to the server.");
		// No credentials and no body, so the echo ends with null and a trailing space.
		client.get().uri("/absmobilerestservices/rest/items").exchange().expectBody(String.class)
				.isEqualTo("GET /absmobilerestservices/rest/items null ");
	}
}
