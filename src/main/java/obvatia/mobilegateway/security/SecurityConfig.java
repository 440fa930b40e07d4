/*
 * Sets up WebFlux security with CSRF disabled and HTTP Basic enabled. It opens the REST proxy
 * path, actuator endpoints and root, and refuses every other request.
 */
package obvatia.mobilegateway.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@Configuration
@EnableWebFluxSecurity
public class SecurityConfig {

	@Bean
	SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http) {
		// Matchers are checked in order and the first match wins, so anyExchange().denyAll() must
		// stay last or it would shadow the permitted paths.
		http.csrf(csrf -> csrf.disable()).authorizeExchange(authorize -> authorize
				.pathMatchers("/absmobilerestservices/rest/**").permitAll()
				.pathMatchers("/actuator/**").permitAll().pathMatchers("/").permitAll().anyExchange().denyAll())
				.httpBasic(Customizer.withDefaults());

		return http.build();
	}
}
