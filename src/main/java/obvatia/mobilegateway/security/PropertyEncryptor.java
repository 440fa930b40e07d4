/*
 * Runs once the application is ready and rewrites a properties file so that five listed password
 * properties hold Jasypt-encrypted values. It looks for the file under config/ and then ../config/
 * relative to the working directory. It encrypts each plain value and writes the file back only if
 * at least one line changed.
 */
package obvatia.mobilegateway.security;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class PropertyEncryptor implements ApplicationListener<ApplicationReadyEvent> {

	private static final Logger logger = LoggerFactory.getLogger(PropertyEncryptor.class);
	private final StringEncryptor encryptor;

	public PropertyEncryptor(@Qualifier("jasyptStringEncryptor") StringEncryptor encryptor) {
		this.encryptor = encryptor;
	}

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		Path filePath = Path.of("config/application.properties");

		// The second path covers starting the application from a subfolder next to the config
		// folder.
		if (!Files.exists(filePath)) {
			filePath = Path.of("../config/application.properties");
		}
		

		if (!Files.exists(filePath)) {
			logger.error("File application.properties not found in the 'config' folder!");
			return;
		}

		try {
			List<String> lines = Files.readAllLines(filePath);
			boolean needsUpdate = false;
			List<String> propertiesToEncrypt = List.of("server.ssl.key-store-password",
					"abs.linen-assistant.password",
					"abs.garment-assistant.password",
					"abs.ci-tag.password",
					"abs.item-dispense.password");

			for (int i = 0; i < lines.size(); i++) {
				// The stored line is rebuilt from this trimmed copy, so any leading indentation is
				// lost on rewrite.
				String line = lines.get(i).trim();

				for (String property : propertiesToEncrypt) {
					// The match needs "name=" with no space before "=", so "key = value" is left
					// as is. Any line already containing "ENC(" is skipped, so reruns do not
					// encrypt twice.
					if (line.startsWith(property + "=") && !line.contains("ENC(")) {
						String originalValue = line.substring((property + "=").length()).trim();
						// An empty value, as in "abs.ci-tag.password=", stays unencrypted and does
						// not trigger a write.
						if (originalValue != null && !originalValue.isEmpty()) {
							String encryptedValue = encryptor.encrypt(originalValue);
							lines.set(i, property + "=ENC(" + encryptedValue + ")");
							needsUpdate = true;
						}
					}
				}
			}

			// With nothing changed, the file is never rewritten, so its timestamp and contents
			// stay untouched.
			if (needsUpdate) {
				Files.write(filePath, lines);
				logger.warn("Sensitive credentials encrypted and saved to config/application.properties");
			} else {
				logger.info("Sensitive credentials are already encrypted.");
			}

		} catch (IOException e) {
			logger.error("Error while trying to encrypt sensitive credentials!", e);
		}
	}
}
