/*
 * Builds a client-side Netty SSL context and installs it on WebClient builders, only when
 * abs.server.ssl.enabled is "true". The trust store starts with every CA accepted by the JVM
 * default trust managers, then adds .crt and .cer files from a local trustedCAs folder. Outgoing
 * HTTPS calls therefore trust both public CAs and the extra CAs. Loading runs once, when the bean
 * is created, so changes to the folder need a restart.
 */
package obvatia.mobilegateway.security.certificate;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.reactive.function.client.WebClientCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;

import reactor.netty.http.client.HttpClient;

@Component
@ConditionalOnProperty(name = "abs.server.ssl.enabled", havingValue = "true", matchIfMissing = false)
public class CertificatesConfig {

	private static final Logger logger = LoggerFactory.getLogger(CertificatesConfig.class);

	@Bean
	public SslContext customSslContext() throws Exception {
		return loadCustomTrustStore();
	}

	@Bean
	public WebClientCustomizer customSslWebClientCustomizer(SslContext customSslContext) {
		// Each WebClient.Builder the customizer is applied to gets a Reactor Netty connector using
		// the merged trust context, replacing any connector set before.
		return builder -> builder.clientConnector(new ReactorClientHttpConnector(
				HttpClient.create().secure(spec -> spec.sslContext(customSslContext))));
	}

	private SslContext loadCustomTrustStore() throws Exception {

		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

		TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialising with a null KeyStore makes the factory use the JVM default trust store.
		defaultTmf.init((KeyStore) null);
		logger.info("Loaded Java default trust store (cacerts) automatically.");

		KeyStore customTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null stream and password creates an empty, writable store; without it
		// setCertificateEntry would throw.
		customTrustStore.load(null, null);

		// Defaults are copied first. Custom entries use distinct "ca-cert-" aliases, so both sets
		// end up trusted side by side.
		copyDefaultCertificatesToCustomTrustStore(defaultTmf, customTrustStore);

		loadCustomCertificatesIntoTrustStore(customTrustStore, certFactory);

		TrustManagerFactory customTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		customTmf.init(customTrustStore);

		// Only a trust manager is set, so the client trusts the merged CAs but presents no client
		// certificate.
		return SslContextBuilder.forClient().trustManager(customTmf).build();
	}

	private void copyDefaultCertificatesToCustomTrustStore(TrustManagerFactory defaultTmf, KeyStore customTrustStore)
			throws Exception {
		// One counter runs across all trust managers, so aliases like default-cert-0,
		// default-cert-1 stay unique even when several managers return certificates.
		int index = 0;
		for (TrustManager tm : defaultTmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager x509Tm) {
				for (X509Certificate cert : x509Tm.getAcceptedIssuers()) {
					customTrustStore.setCertificateEntry("default-cert-" + index++, cert);
				}
			}
		}
	}

	private void loadCustomCertificatesIntoTrustStore(KeyStore customTrustStore, CertificateFactory certFactory)
			throws IOException, CertificateException, KeyStoreException {

		// The path is relative, so it resolves against the process working directory. If the
		// folder is missing, nothing is added and nothing is logged.
		Path trustedCAsFolder = Paths.get("trustedCAs");

		int certificateIndex = 0;

		if (Files.exists(trustedCAsFolder) && Files.isDirectory(trustedCAsFolder)) {
			// Depth 1 lists only direct children, so certificates in subfolders are ignored. Files
			// are taken in walk order, which is not sorted.
			try (Stream<Path> paths = Files.walk(trustedCAsFolder, 1)) {
				List<Path> crtFiles = paths
						.filter(path -> path.toString().endsWith(".crt") || path.toString().endsWith(".cer")).toList();

				for (Path crtFile : crtFiles) {
					byte[] certBytes = Files.readAllBytes(crtFile);
					try (ByteArrayInputStream bis = new ByteArrayInputStream(certBytes)) {
						// A file that fails to parse throws CertificateException out of the bean
						// method, which stops the SSL context from being built.
						Certificate certificate = certFactory.generateCertificate(bis);
						// Aliases and log numbers start at 1: the first file becomes "ca-cert-1"
						// and the third "ca-cert-3".
						customTrustStore.setCertificateEntry("ca-cert-" + (certificateIndex + 1), certificate);

						printInformationAboutLoadedCertificate(certificate, certificateIndex + 1,
								crtFile.getFileName().toString());

						certificateIndex++;
					}
				}

				if (certificateIndex == 0) {
					logger.warn("No custom certificates found in '{}'", trustedCAsFolder);
				} else {
					logger.info("Successfully loaded {} custom certificate(s).", certificateIndex);
				}
			}
		}

	}

	/**
	 * Logs the main fields of a loaded certificate. For non-X.509 certificates it logs only a
	 * warning with its number and file name.
	 */
	private static void printInformationAboutLoadedCertificate(Certificate cert, int certificateNr, String fileName) {

		if (cert instanceof X509Certificate xCert) {

			// A new formatter is made on each call because SimpleDateFormat keeps mutable state.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm:ss");

			logger.info("Certificate #{} Version: V{}", certificateNr, xCert.getVersion());
			logger.info("  Issuer: {}", xCert.getIssuerX500Principal().getName());
			logger.info("  Subject: {}", xCert.getSubjectX500Principal().getName());
			// The serial number is printed in hexadecimal, for example 255 shows as "ff".
			logger.info("  Serial number: {}", xCert.getSerialNumber().toString(16));
			logger.info("  Signature algorithm: {}", xCert.getSigAlgName());

			java.security.PublicKey publicKey = xCert.getPublicKey();
			String keyAlgorithm = publicKey.getAlgorithm();
			int keySize = 0;

			// Key size comes from the RSA modulus length, the DSA public value length, or the EC
			// field size; a P-256 key gives 256.
			switch (keyAlgorithm) {
			case "RSA":
				keySize = ((java.security.interfaces.RSAPublicKey) publicKey).getModulus().bitLength();
				break;
			case "DSA":
				keySize = ((java.security.interfaces.DSAPublicKey) publicKey).getY().bitLength();
				break;
			case "EC":
				keySize = ((java.security.interfaces.ECPublicKey) publicKey).getParams().getCurve().getField()
						.getFieldSize();
				break;
			default:
				logger.warn("  Unknown Public Key Algorithm: {}", keyAlgorithm);
				break;
			}

			// Zero means the algorithm was not one of the three handled, so no size line is
			// logged.
			if (keySize > 0) {
				logger.info("  Public Key Algorithm: {} [{} bits]", keyAlgorithm, keySize);
			}

			logger.info("Valid from {} until {}", dateFormatter.format(xCert.getNotBefore()),
					dateFormatter.format(xCert.getNotAfter()));
			logger.info("---");

		} else {
			logger.warn("Certificate #{} (File: {}) is not an X.509 certificate", certificateNr, fileName);
		}
	}
}
