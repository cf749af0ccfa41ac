package com.valsaro.vvm.nms.rest.security;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Allows to generate fingerprints for given certificates {@link X509Certificate}. Used for pinning certificates in HTTP clients.
 *
 * It will generate digests for certificates.
 */
public class CertFingerprintGenerator {

    /**
     * List of algorithms which will be used to generate digest.
     */
    final String[] algorithms;

    private final Context context;

    /**
     * Digest of certificates, it will be used to generate fingerprint.
     */
    MessageDigest digest;

    /**
     * Name of algorithm, used for generating fingerprint.
     */
    String algorithm;

    /**
     * @param context application context
     * @param algorithms used to generate digest
     */
    public CertFingerprintGenerator(Context context, String[] algorithms) {
        this.algorithms = algorithms;
        this.context = context;
    }

    /**
     * Tries to obtain digest for given algorithms.
     *
     * @throws NoSuchAlgorithmException in case no Message Digest implementation was found which could deal with given algorithms.
     */
    protected void initDigest() throws NoSuchAlgorithmException {
        // The first working algorithm is kept for the life of this object.
        if (digest != null) {
            return;
        }
        NoSuchAlgorithmException excp = null;
        // Tried in the given order; the first one available wins.
        for (String aMethod : algorithms) {
            try {
                digest = MessageDigest.getInstance(aMethod);
                algorithm = aMethod;
                return;
            } catch (NoSuchAlgorithmException e) {
                excp = e;
            }
        }
        // With an empty list nothing is thrown and digest stays null.
        if (excp != null) {
            throw excp;
        }
    }

    /**
     * Will generate fingerprint based on given digest and certificate
     *
     * @param digest
     * @param certificate to be transformed into fingerprint like sha256/hc3h3htc210693htlthc3/w==
     * @return fingerprint
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     */
    public byte[] getFingerprint(MessageDigest digest, X509Certificate certificate) throws NoSuchAlgorithmException,
            CertificateEncodingException {
        // Hashes the public key rather than the whole certificate, which is what OkHttp pins
        // compare.
        digest.update(certificate.getPublicKey().getEncoded());
        // digest() resets the digest, so the shared instance can be reused.
        return digest.digest();
    }

    /**
     * Generates fingerprint like sha256/hc3h3htc210693htlthc3/w== based on given certificate
     *
     * @param certificate encoded certificate {@link X509Certificate}
     * @return fingerprint
     * @throws NoSuchAlgorithmException
     */
    public String getPinFingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        initDigest();
        byte[] fingerPrint = getFingerprint(digest, certificate);
        StringBuilder sb = new StringBuilder(64);
        // Gives e.g. "sha256/<base64>", the form CertificatePinner accepts.
        sb.append(algorithm.toLowerCase()).append("/").append(new String(Base64.encode(fingerPrint, Base64.NO_WRAP)));
        return sb.toString();
    }
}
