package com.valsaro.vvm.nms.rest.security;

import android.util.Base64;

import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.VVMLog;

import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtil {

	public static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
	public static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
	public static final int LINE_LENGTH = 64;
	public static final String EOL = "\r\n";

	/**
	 * Corrects bytes of given certificate based on number of bytes in each
	 * line. Every line should have {@value #LINE_LENGTH} bytes. <br>
	 * It will do 'folding'.
	 *
	 * @param bytes certificate bytes
	 * @return corrected bytes
	 */
	public static byte[] correctFolding(byte[] bytes) {
		String cert = new String(bytes);
		// Text that already has line breaks or is shorter than a line is returned as is.
		if (cert.length() < LINE_LENGTH || cert.contains("\n")) {
			return bytes;
		}

		return fold(new String(bytes));
	}

	/**
	 * Will make or 'fold' given certificate. Folded certificate will have each
	 * line with {@link #LINE_LENGTH} bytes. <br>
	 * Example is following:
	 *
	 * <pre>
	 * -----BEGIN CERTIFICATE-----
	 * MIIDbTCCAlWgAwIBAgIEApdWEzANBgkqhkiG9w0BAQQFADBnMRMwEQYDVQQDEwpZ
	 * aWJEcmFzaWwxDjAMBgNVBAoTBUNTQ08yMQ8wDQYDVQQLEwZHcm91cDMxMjAwBgNV
	 * </pre>
	 *
	 * @param cert certificate on a single line
	 * @return folded certificate bytes
	 */
	private static byte[] fold(String cert) {
		byte[] certBytes = cert.getBytes();
		StringBuilder builder = new StringBuilder(BEGIN_CERTIFICATE);
		builder.append(EOL);
		int idx = 0;

		// Assumes the text starts with the BEGIN marker and ends with the END marker, with nothing
		// between them and the body.
		String certCandidate = cert.substring(BEGIN_CERTIFICATE.length(), cert.length() - END_CERTIFICATE.length());
		while (idx < certCandidate.length()) {
			int lineLength = certCandidate.length() - idx;
			// The last line takes what is left, e.g. 130 chars give lines of 64, 64 and 2.
			lineLength = lineLength <= LINE_LENGTH ? lineLength : LINE_LENGTH;

			int last = idx + lineLength;
			String part = certCandidate.substring(idx, last);
			builder.append(part);
			builder.append(EOL);
			idx += LINE_LENGTH;
		}

		builder.append(END_CERTIFICATE);
		builder.append(EOL);
		certBytes = builder.toString().getBytes();
		return certBytes;
	}

	public static String encodeCert(X509Certificate cert) throws CertificateEncodingException {
		// The result is Base64 of the folded PEM text, the same form readCertificate takes.
		String s = BEGIN_CERTIFICATE + new String(Base64.encode(cert.getEncoded(), Base64.NO_WRAP)) + END_CERTIFICATE;
		String foldedCert = new String(correctFolding(s.getBytes()));
		String result = new String(Base64.encode(foldedCert.getBytes(), Base64.NO_WRAP));
		return result;
	}

	public static X509Certificate readCertificate(String strCertificate) throws CertificateException,
			NoSuchAlgorithmException {
		// Input is Base64 of PEM text; decoding gives that text, which is folded before parsing.
		byte[] oldBytes = Base64.decode(strCertificate.getBytes(), Base64.DEFAULT);
		byte[] certAsBytes = correctFolding(oldBytes);
		X509Certificate cert = null;
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream bytesIs = new ByteArrayInputStream(certAsBytes);
		cert = (X509Certificate) certFactory.generateCertificate(bytesIs);
		logCert(cert);
		return cert;
	}

	public static void logCert(X509Certificate x509) throws NoSuchAlgorithmException, CertificateEncodingException {
		// Logs only in debug builds.
		if (!Build.DEBUG) {
			return;
		}
		if (x509 == null) {
			VVMLog.d("VVM", "X509Certificate is null");
			return;
		}

		VVMLog.d("VVM", "issuer" + x509.getIssuerDN().getName());
	}
}
