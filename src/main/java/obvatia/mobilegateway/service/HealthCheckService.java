/*
 * Reports whether the gateway can reach at least one configured backend server. The URI list is
 * fixed when the service is built; getStatus probes every entry's monitoring endpoint and turns
 * the first successful reply into a status message.
 */
package obvatia.mobilegateway.service;

import obvatia.mobilegateway.util.UriUtils;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class HealthCheckService {

	private List<String> serverUris;
	private final WebClient.Builder webClientBuilder;

	public HealthCheckService(WebClient.Builder webClientBuilder, UriUtils uriUtils) {
		this.serverUris = uriUtils.getUris();
		this.webClientBuilder = webClientBuilder;
	}

	public Mono<String> getStatus() {

		// The probes run concurrently through flatMap, and errors become empty. next() takes the
		// first reply to arrive and cancels the rest; the reply body is ignored. A reply with no
		// body also counts as empty. If the list is empty or no probe answers with a body, the
		// "cannot establish" message is returned.
		return Flux.fromIterable(serverUris)
				.flatMap(server -> webClientBuilder.baseUrl(server).build().get()
						.uri("/monitoring/webServerStatus").retrieve()
						.bodyToMono(String.class).onErrorResume(error -> Mono.empty()))
				.next().map(result -> "ABSMobileGateway is operational and successfully connected to the server.")
				.defaultIfEmpty("ABSMobileGateway is operational but cannot establish a connection to the server.");
	}

}
