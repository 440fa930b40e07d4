/*
 * Starts the gateway with Spring Boot, which scans this package and its subpackages for the
 * controller and configuration beans.
 */
package obvatia.mobilegateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MobileGatewayApplication {

	public static void main(String[] args) {
		SpringApplication.run(MobileGatewayApplication.class, args);
	}

}
