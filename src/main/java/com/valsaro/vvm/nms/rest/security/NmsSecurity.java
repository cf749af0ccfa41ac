/*
 * Installs certificate pinning on an OkHttp client for the carrier domain pattern. makeSecure
 * takes certificate strings from the device configuration's trusted root if one exists, otherwise
 * from the bundled XML resource through SecurityConfigReader. Each string goes through
 * CertificateUtil and CertFingerprintGenerator to become a public-key fingerprint, and every
 * resulting pin is added for DOMAIN. If loading fails or no fingerprint results, the builder is
 * left without a pinner.
 */
package com.valsaro.vvm.nms.rest.security;

import android.content.Context;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.devconfig.TrustedRoot;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Responsible for making HTTPs communication more secure by applying pinning.
 *
 *
 */
public class NmsSecurity {
	/**
	 * OkHttp's leading * matches exactly one subdomain level, so a.vvm-carrier.example is pinned
	 * but the bare domain is not.
	 */
	public static final String DOMAIN = "*.vvm-carrier.example";
	/**
	 * Tried in order; the first digest the platform supports sets the pin prefix, sha256/ or else
	 * sha1/.
	 */
	private static final String[] ALGORITHMS = { "SHA256", "SHA1" };

	/**
	 * Created once, so the digest it picks on first use is reused for every certificate.
	 */
	private CertFingerprintGenerator certFingerprintGenerator;
	private Context context;

	public NmsSecurity(Context context) {
		this.context = context;
		certFingerprintGenerator = new CertFingerprintGenerator(context, ALGORITHMS);
	}

	/**
	 * Configures given client with Certificate Pinning.
	 *
	 * @param builder
	 */
	public void makeSecure(OkHttpClient.Builder builder) {

			List<String> certs = null;
			// Device configuration wins; the resource XML is read only when no trusted root is
			// configured.
			TrustedRoot tr = ConfigProviderManager.getTrustedRoot();
			if (tr != null) {
				certs = tr.getCertificates();
				VVMLog.d("VVM", "Certificate was loaded from device configuration");
			} else {
				SecurityConfigReader reader = new SecurityConfigReader(context);
				try {
					reader.loadFromXml();
					certs = reader.certificates;
					VVMLog.d("VVM", "Certificate was loaded from resource");
				} catch (IOException | XmlPullParserException e) {
					VVMLog.d("VVM", "Failed to load root certificate configuration", e);
					// Leaves the builder without any pinner.
					return;
				}
			}

			List<String> pinCerts = getPinCertificates(certs);
			// Empty when no certificate was listed or every one failed to read or hash.
			if (pinCerts.isEmpty()) {
				VVMLog.d("VVM",
						"Failed to load or convert certificates - no pinning fingerprints available");
				return;
			}
			pinCertificates(builder, pinCerts);
	}

	protected void pinCertificates(OkHttpClient.Builder builder, List<String> pinCerts) {
		CertificatePinner.Builder pinBuilder = new CertificatePinner.Builder();
		for (String cert : pinCerts) {
			VVMLog.d("VVM", "Pinning: '" + cert + "'");
			// All pins share one pattern, so a server chain passes if it holds any one of these
			// keys.
			pinBuilder.add(DOMAIN, cert);
		}
		// Replaces any pinner set earlier on this builder.
		builder.certificatePinner(pinBuilder.build());
	}

	/**
	 * @param certs
	 *            strings with certificate content
	 * @return list with fingerprints for given certificates.
	 */
	protected List<String> getPinCertificates(List<String> certs) {
		// A certificate that throws or reads as null is logged and skipped, so the result can be
		// shorter than the input.
		List<String> result = new ArrayList<>(certs.size());
		for (String cert : certs) {
			try {
				X509Certificate x509cert = CertificateUtil.readCertificate(cert);
				if (x509cert == null) {
					VVMLog.e("VVM", "Error processing certificate (null result):" + cert);
				} else {
					// E.g. sha256/ followed by the Base64 of the SHA-256 hash of the certificate's
					// encoded public key.
					String pinCert = certFingerprintGenerator.getPinFingerprint(x509cert);
					result.add(pinCert);
				}
			} catch (NoSuchAlgorithmException | CertificateException e) {
				VVMLog.e("VVM", "Error processing certificate :" + cert, e);
			}
		}
		return result;
	}
}
