/*
 * Defines the encryptor that jasypt-spring-boot uses for ENC(...) property values, under its
 * default bean name. DefaultLazyEncryptor configures itself from the environment's jasypt settings
 * when first used.
 */
package obvatia.mobilegateway.security;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

import com.ulisesbocchio.jasyptspringboot.encryptor.DefaultLazyEncryptor;

@Configuration
public class EncryptorConfig {

	@Bean("jasyptStringEncryptor")
	public StringEncryptor jasyptStringEncryptor(ConfigurableEnvironment environment) {
		return new DefaultLazyEncryptor(environment);
	}
}
