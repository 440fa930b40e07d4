/*
 * Serves the health status and relays REST calls to the backend servers. A forwarded request's
 * body is read once and cached. The request is then replayed to each server in list order until
 * one gives any HTTP response, whose status, headers and body go back unchanged. If every server
 * fails, the client gets 502.
 */
package obvatia.mobilegateway.controller;

import obvatia.mobilegateway.service.HealthCheckService;
import obvatia.mobilegateway.util.UriUtils;

import java.net.URI;
import java.util.List;

import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
public class GatewayController {

	private final HealthCheckService healthCheckService;
	private final List<String> serverUris;
	private final WebClient webClient;

	public GatewayController(HealthCheckService healthCheckService, WebClient.Builder webClientBuilder,
			UriUtils uriUtils) {
		this.healthCheckService = healthCheckService;
		this.serverUris = uriUtils.getUris();
		this.webClient = webClientBuilder.build();
	}

	@GetMapping("/")
	public Mono<String> getStatus() {
		return healthCheckService.getStatus();
	}

	@RequestMapping("/absmobilerestservices/rest/**")
	public Mono<ResponseEntity<byte[]>> forward(ServerHttpRequest request) {
		URI uri = request.getURI();
		// Raw forms keep the client's percent-encoding. For example,
		// /absmobilerestservices/rest/items?x=1 is appended to each server base as is.
		String pathAndQuery = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		// Cached so the once-only request body can be resent to each server tried; the buffer is
		// released after its bytes are copied.
		Mono<byte[]> body = DataBufferUtils.join(request.getBody()).map(buffer -> {
			byte[] bytes = new byte[buffer.readableByteCount()];
			buffer.read(bytes);
			DataBufferUtils.release(buffer);
			return bytes;
		}).cache();

		// next() cancels after the first answer, so later servers are not contacted. A 503 counts
		// as an answer, while a transport error turns empty and moves on to the next server.
		return Flux.fromIterable(serverUris)
				.concatMap(server -> webClient.method(request.getMethod()).uri(URI.create(server + pathAndQuery))
						.headers(headers -> {
							headers.addAll(request.getHeaders());
							// The client's Host names the gateway; removing it keeps that name
							// from being sent to the target server.
							headers.remove(HttpHeaders.HOST);
						}).body(body, byte[].class)
						.exchangeToMono(response -> response.toEntity(byte[].class))
						.onErrorResume(error -> Mono.empty()))
				.next()
				.map(response -> ResponseEntity.status(response.getStatusCode())
						.headers(response.getHeaders()).body(response.getBody()))
				.defaultIfEmpty(ResponseEntity.status(HttpStatus.BAD_GATEWAY).build());
	}
}
