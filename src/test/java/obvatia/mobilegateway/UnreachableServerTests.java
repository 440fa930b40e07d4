/*
 * Points the gateway only at an address where nothing should listen, and checks that both
 * endpoints report that no server answers.
 */
package obvatia.mobilegateway;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.http.HttpStatus;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "abs.server.uri=localhost:1")
class UnreachableServerTests {

	@Autowired
	WebTestClient client;

	@Test
	void statusAndForwardingTellThatNoServerAnswers() {
		client.get().uri("/").exchange().expectBody(String.class)
				.isEqualTo("ABSMobileGateway is operational but cannot establish a connection to the server.");
		// Every server failed, so the forward falls through to its empty default, 502 Bad Gateway.
		client.get().uri("/absmobilerestservices/rest/items").exchange().expectStatus()
				.isEqualTo(HttpStatus.BAD_GATEWAY);
	}
}
