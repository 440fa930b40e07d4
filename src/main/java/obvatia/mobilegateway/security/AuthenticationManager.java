/*
 * Acts as the reactive authentication manager: whatever authentication it receives is ignored, and
 * it emits a new token with an empty principal, empty credentials and no granted authorities.
 */
package obvatia.mobilegateway.security;

import java.util.Collections;

import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class AuthenticationManager implements ReactiveAuthenticationManager {


	@Override
	public Mono<Authentication> authenticate(Authentication authentication) {
		return Mono.just(new UsernamePasswordAuthenticationToken("", "", Collections.emptyList()));
	}

}
