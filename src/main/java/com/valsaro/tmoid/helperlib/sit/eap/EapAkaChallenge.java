/*
 * Turns a Base64 EAP-AKA challenge from the SIT server into the Base64 reply. parse checks the
 * header and walks the attributes to find RAND, AUTN and the position of AT_MAC.
 * getIccAuthenticationData packs RAND and AUTN for the SIM. createResponse reads the SIM's answer,
 * derives K_aut from the identity, IK and CK with SHA-1 and the FIPS 186-2 PRF, checks the
 * challenge's MAC and builds the reply. The SIM's answer to one instance's data must go back into
 * createResponse on that same instance.
 */
package com.valsaro.tmoid.helperlib.sit.eap;

import android.util.Base64;

import com.valsaro.tmoid.helperlib.sit.SitIccException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An EAP-Request/AKA-Challenge of the SIT server (RFC 4187) and the peer's answer to it.
 *
 * The SIM computes RES, CK and IK from the challenge's RAND and AUTN (see
 * {@link #getIccAuthenticationData()}); from these the answer is built: an
 * EAP-Response/AKA-Challenge with AT_RES and AT_MAC, after the challenge's own AT_MAC was checked,
 * or an EAP-Response/AKA-Synchronization-Failure with AT_AUTS when the SIM reports a sequence
 * number out of range.
 */
public final class EapAkaChallenge {

    private static final int EAP_CODE_REQUEST = 1;
    private static final int EAP_CODE_RESPONSE = 2;
    private static final int EAP_TYPE_AKA = 23;
    private static final int SUBTYPE_CHALLENGE = 1;
    private static final int SUBTYPE_SYNCHRONIZATION_FAILURE = 4;

    /**
     * Each attribute is a type byte, a length byte counted in 4-byte words, and then its value.
     */
    private static final int AT_RAND = 1;
    private static final int AT_AUTN = 2;
    private static final int AT_RES = 3;
    private static final int AT_AUTS = 4;
    private static final int AT_MAC = 11;

    /** Header: code, identifier, length (2), type, subtype, reserved (2). */
    private static final int HEADER_LENGTH = 8;
    /**
     * parse accepts RAND, AUTN and MAC only at these 16-byte sizes. Attributes of the same type
     * but another size are skipped.
     */
    private static final int RAND_LENGTH = 16;
    private static final int AUTN_LENGTH = 16;
    private static final int MAC_LENGTH = 16;

    /** Tags of the SIM's AUTHENTICATE answer (3GPP TS 31.102). */
    private static final int ICC_SUCCESS = 0xDB;
    private static final int ICC_SYNC_FAILURE = 0xDC;

    /**
     * The challenge as received. createResponse recomputes its MAC over a copy, so this array
     * stays unchanged.
     */
    private final byte[] packet;
    /**
     * Copied into the reply's header, so that the reply carries the challenge's identifier.
     */
    private final int identifier;
    private final byte[] rand;
    private final byte[] autn;
    /**
     * Index of the 16 MAC bytes inside packet, past AT_MAC's type byte, length byte and two
     * reserved bytes.
     */
    private final int macOffset;

    private EapAkaChallenge(byte[] packet, int identifier, byte[] rand, byte[] autn, int macOffset) {
        this.packet = packet;
        this.identifier = identifier;
        this.rand = rand;
        this.autn = autn;
        this.macOffset = macOffset;
    }

    /**
     * Reads the server's challenge (Base64 of the EAP packet).
     *
     * @throws IllegalArgumentException if it is no EAP-Request/AKA-Challenge with AT_RAND, AT_AUTN
     *                                  and AT_MAC
     */
    public static EapAkaChallenge parse(String challengeBase64) {
        // Base64.decode throws IllegalArgumentException on malformed text, which is the same
        // failure this method declares.
        byte[] packet = Base64.decode(challengeBase64, Base64.DEFAULT);
        // Checks code 1 (request), type 23 (AKA) and subtype 1 (challenge) at bytes 0, 4 and 5. A
        // packet shorter than the header is rejected first, so those reads stay in bounds.
        if (packet.length < HEADER_LENGTH || (packet[0] & 0xff) != EAP_CODE_REQUEST
                || (packet[4] & 0xff) != EAP_TYPE_AKA || (packet[5] & 0xff) != SUBTYPE_CHALLENGE) {
            throw new IllegalArgumentException("not an EAP-Request/AKA-Challenge");
        }
        // The EAP length is the big-endian value in bytes 2 and 3, and it must equal the decoded
        // size. For example, 0x00 0x44 means 68, so both trailing bytes and a cut-off packet are
        // refused.
        int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        if (length != packet.length) {
            throw new IllegalArgumentException("EAP length " + length + " does not match packet size " + packet.length);
        }
        byte[] rand = null;
        byte[] autn = null;
        int macOffset = -1;
        int position = HEADER_LENGTH;
        // Each step needs at least the type and length bytes.
        while (position + 2 <= packet.length) {
            int type = packet[position] & 0xff;
            // For example, a length byte of 5 gives 20 bytes: 4 bytes of type, length and
            // reserved, plus a 16-byte RAND.
            int attributeLength = (packet[position + 1] & 0xff) * 4;
            // A length of zero would never advance position and would loop forever. An attribute
            // running past the end would read out of bounds.
            if (attributeLength == 0 || position + attributeLength > packet.length) {
                throw new IllegalArgumentException("bad attribute length");
            }
            // RAND, AUTN and MAC follow two reserved bytes.
            if (type == AT_RAND && attributeLength == 4 + RAND_LENGTH) {
                rand = Arrays.copyOfRange(packet, position + 4, position + 4 + RAND_LENGTH);
            } else if (type == AT_AUTN && attributeLength == 4 + AUTN_LENGTH) {
                autn = Arrays.copyOfRange(packet, position + 4, position + 4 + AUTN_LENGTH);
            } else if (type == AT_MAC && attributeLength == 4 + MAC_LENGTH) {
                // Only the offset is kept, because createResponse checks these bytes later against
                // a copy of packet in which they are zeroed.
                macOffset = position + 4;
            }
            // Unknown types are stepped over. If an attribute appears twice, the later one
            // overwrites the earlier.
            position += attributeLength;
        }
        if (rand == null || autn == null || macOffset < 0) {
            throw new IllegalArgumentException("AT_RAND, AT_AUTN or AT_MAC missing");
        }
        // packet[1] is the EAP identifier. Masking it with 0xff gives 0 to 255 instead of a
        // negative byte value.
        return new EapAkaChallenge(packet, packet[1] & 0xff, rand, autn, macOffset);
    }

    /**
     * The data for TelephonyManager#getIccAuthentication (EAP-AKA): Base64 of the length-prefixed
     * RAND and AUTN.
     */
    public String getIccAuthenticationData() {
        // Layout: a length byte of 16, the 16 RAND bytes, a length byte of 16, the 16 AUTN bytes,
        // 34 bytes in all.
        byte[] data = new byte[2 + RAND_LENGTH + AUTN_LENGTH];
        data[0] = (byte) RAND_LENGTH;
        System.arraycopy(rand, 0, data, 1, RAND_LENGTH);
        data[1 + RAND_LENGTH] = (byte) AUTN_LENGTH;
        System.arraycopy(autn, 0, data, 2 + RAND_LENGTH, AUTN_LENGTH);
        // NO_WRAP keeps the Base64 on one line, without newline characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Builds the answer (Base64 of the EAP packet) from the SIM's answer to
     * {@link #getIccAuthenticationData()}.
     *
     * @param identity    the identity the peer authenticates with (the one sent as imsi-eap)
     * @param iccResponse the SIM's answer, Base64
     * @throws SitIccException          if the SIM's answer cannot be read
     * @throws IllegalArgumentException if the challenge's AT_MAC is wrong, i.e. the challenge does
     *                                  not come from the subscriber's network
     */
    public String createResponse(String identity, String iccResponse) throws SitIccException {
        byte[] answer;
        try {
            answer = Base64.decode(iccResponse, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new SitIccException("SIM answer is not Base64", e);
        }
        // Tag 0xDC means the SIM rejected the sequence number and returns AUTS, for example a
        // length byte of 14 followed by 14 bytes. No CK or IK come with it, so on this path no MAC
        // is checked and none is sent.
        if (answer.length > 2 && (answer[0] & 0xff) == ICC_SYNC_FAILURE) {
            byte[] auts = readLengthPrefixed(answer, 1);
            return Base64.encodeToString(synchronizationFailure(auts), Base64.NO_WRAP);
        }
        // Any other tag is treated as a refusal, and so is an answer shorter than two bytes.
        if (answer.length < 2 || (answer[0] & 0xff) != ICC_SUCCESS) {
            throw new SitIccException("SIM refused the AKA challenge");
        }
        // Each value is preceded by its length byte, and each offset starts one byte past the
        // previous value. With an 8-byte RES, CK's length byte is at 10, and with a 16-byte CK,
        // IK's length byte is at 3 + 8 + 16 = 27.
        byte[] res = readLengthPrefixed(answer, 1);
        byte[] ck = readLengthPrefixed(answer, 2 + res.length);
        byte[] ik = readLengthPrefixed(answer, 3 + res.length + ck.length);

        // K_aut is used twice: once to verify the challenge and once to sign the reply.
        byte[] kAut = deriveKaut(identity, ik, ck);
        byte[] unsigned = packet.clone();
        // The server's MAC was computed with its own field set to zero, so the copy zeroes those
        // 16 bytes before the MAC is recomputed.
        Arrays.fill(unsigned, macOffset, macOffset + MAC_LENGTH, (byte) 0);
        byte[] expectedMac = hmacSha1128(kAut, unsigned);
        // On a mismatch the method throws before any reply is built.
        if (!MessageDigest.isEqual(expectedMac, Arrays.copyOfRange(packet, macOffset, macOffset + MAC_LENGTH))) {
            throw new IllegalArgumentException("AT_MAC of the AKA challenge is wrong");
        }
        return Base64.encodeToString(challengeResponse(res, kAut), Base64.NO_WRAP);
    }

    private byte[] challengeResponse(byte[] res, byte[] kAut) {
        // RES is padded to a multiple of 4 bytes: 8 bytes stay 8, and 6 bytes become 8. With 8
        // bytes, AT_RES is 12 bytes and the whole reply is 8 + 12 + 20 = 40 bytes.
        int paddedResLength = (res.length + 3) / 4 * 4;
        int resAttributeLength = 4 + paddedResLength;
        int length = HEADER_LENGTH + resAttributeLength + 4 + MAC_LENGTH;
        byte[] response = header(length, SUBTYPE_CHALLENGE);
        int position = HEADER_LENGTH;
        response[position] = (byte) AT_RES;
        // Attribute lengths are counted in 4-byte words, so a 12-byte AT_RES stores 3.
        response[position + 1] = (byte) (resAttributeLength / 4);
        // the RES length is given in bits
        byte[] resBits = EapAkaUtil.intToByteArray(EapAkaUtil.bytesToBitsLength(res.length), 2);
        response[position + 2] = resBits[0];
        response[position + 3] = resBits[1];
        // Any padding after RES stays zero, because the array is newly allocated.
        System.arraycopy(res, 0, response, position + 4, res.length);
        position += resAttributeLength;
        response[position] = (byte) AT_MAC;
        // AT_MAC is 20 bytes, or 5 words: type, length, two reserved bytes and the 16 MAC bytes.
        response[position + 1] = (byte) ((4 + MAC_LENGTH) / 4);
        // The MAC is computed over the whole reply while its own field is still zero, and only
        // then written in. Writing it first would sign different bytes than the server checks.
        byte[] mac = hmacSha1128(kAut, response);
        System.arraycopy(mac, 0, response, position + 4, MAC_LENGTH);
        return response;
    }

    private byte[] synchronizationFailure(byte[] auts) {
        // AT_AUTS has no reserved bytes: it is type, length and AUTS, padded to a multiple of 4. A
        // 14-byte AUTS gives (2 + 14 + 3) / 4 * 4 = 16 bytes and a length byte of 4.
        int autsAttributeLength = (2 + auts.length + 3) / 4 * 4;
        byte[] response = header(HEADER_LENGTH + autsAttributeLength, SUBTYPE_SYNCHRONIZATION_FAILURE);
        response[HEADER_LENGTH] = (byte) AT_AUTS;
        response[HEADER_LENGTH + 1] = (byte) (autsAttributeLength / 4);
        System.arraycopy(auts, 0, response, HEADER_LENGTH + 2, auts.length);
        return response;
    }

    private byte[] header(int length, int subtype) {
        // The reserved bytes 6 and 7, and all space for the attributes, start as zero.
        byte[] response = new byte[length];
        response[0] = (byte) EAP_CODE_RESPONSE;
        // identifier was read as 0 to 255, so the cast to byte restores the original byte.
        response[1] = (byte) identifier;
        byte[] lengthBytes = EapAkaUtil.intToByteArray(length, 2);
        response[2] = lengthBytes[0];
        response[3] = lengthBytes[1];
        response[4] = (byte) EAP_TYPE_AKA;
        response[5] = (byte) subtype;
        return response;
    }

    private static byte[] readLengthPrefixed(byte[] data, int offset) throws SitIccException {
        // Rejects an offset past the end, and a length byte that claims more bytes than remain,
        // such as 16 with only 10 left.
        if (offset >= data.length || offset + 1 + (data[offset] & 0xff) > data.length) {
            throw new SitIccException("SIM answer is truncated");
        }
        return Arrays.copyOfRange(data, offset + 1, offset + 1 + (data[offset] & 0xff));
    }

    /**
     * K_aut of RFC 4187 section 7: MK = SHA1(Identity|IK|CK), expanded with the FIPS 186-2 PRF
     * into K_encr (16 bytes), K_aut (16 bytes), MSK and EMSK.
     */
    private static byte[] deriveKaut(String identity, byte[] ik, byte[] ck) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The identity must be exactly the string the peer identified with. Any difference
            // changes MK, and the AT_MAC check then fails.
            sha1.update(identity.getBytes(StandardCharsets.UTF_8));
            sha1.update(ik);
            sha1.update(ck);
            // 32 bytes cover K_encr and K_aut. MSK and EMSK are never produced.
            byte[] keys = fips186Prf(sha1.digest(), 32);
            // Bytes 16 to 31 are K_aut, and the first 16 (K_encr) are discarded.
            return Arrays.copyOfRange(keys, 16, 32);
        } catch (GeneralSecurityException e) {
            // SHA-1 and HmacSHA1 are standard JCA algorithms. The checked exception is rethrown
            // unchecked, so callers do not have to declare it.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacSha1128(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // HMAC-SHA1 yields 20 bytes, and the first 16 form the MAC.
            return Arrays.copyOf(mac.doFinal(data), MAC_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The pseudo-random function of FIPS 186-2 (change notice 1, XSEED = 0) as used by EAP-SIM and
     * EAP-AKA: G is the SHA-1 compression function applied to the zero-padded XKEY.
     */
    private static byte[] fips186Prf(byte[] seed, int length) {
        // XKEY is 160 bits. A 20-byte SHA-1 digest fills it exactly, and a shorter seed would be
        // zero-padded.
        byte[] xkey = Arrays.copyOf(seed, 20);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each round yields 20 bytes, so 32 bytes take two rounds, and the last 8 of the 40 are
        // cut off.
        while (out.size() < length) {
            byte[] w = sha1Compress(xkey);
            out.write(w, 0, w.length);
            // XKEY = (1 + XKEY + w) mod 2^160
            int carry = 1;
            // Adds byte by byte from the least significant end, with the carry starting at 1 for
            // the +1. For example, an xkey byte of 0xFF plus a w byte of 0x01 plus a carry of 1
            // makes 257: the byte becomes 0x01 and the carry is 1. The final carry is dropped,
            // which gives the mod 2^160.
            for (int k = 19; k >= 0; k--) {
                carry += (xkey[k] & 0xff) + (w[k] & 0xff);
                xkey[k] = (byte) carry;
                carry >>= 8;
            }
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    /** One SHA-1 block transform of the standard initial state over {@code data} padded with zeros. */
    private static byte[] sha1Compress(byte[] data) {
        int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
        // There is no SHA-1 length padding here: the 20 data bytes are followed by 44 zero bytes.
        byte[] block = Arrays.copyOf(data, 64);
        int[] w = new int[80];
        // The first 16 schedule words are the block's big-endian 32-bit words.
        for (int i = 0; i < 16; i++) {
            w[i] = ((block[4 * i] & 0xff) << 24) | ((block[4 * i + 1] & 0xff) << 16)
                    | ((block[4 * i + 2] & 0xff) << 8) | (block[4 * i + 3] & 0xff);
        }
        for (int i = 16; i < 80; i++) {
            // Each of the remaining 64 words is the XOR of four earlier words, rotated left by 1.
            w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            int f;
            int k;
            // Four stages of 20 rounds each, every stage with its own boolean function and
            // constant.
            if (i < 20) {
                f = (b & c) | (~b & d);
                k = 0x5A827999;
            } else if (i < 40) {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1;
            } else if (i < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8F1BBCDC;
            } else {
                f = b ^ c ^ d;
                k = 0xCA62C1D6;
            }
            // int overflow wraps around, which gives the addition mod 2^32 that the transform
            // needs.
            int temp = Integer.rotateLeft(a, 5) + f + e + k + w[i];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        // Adds the working variables to the start state, then writes the five words out
        // big-endian.
        int[] state = {h[0] + a, h[1] + b, h[2] + c, h[3] + d, h[4] + e};
        byte[] out = new byte[20];
        for (int i = 0; i < 5; i++) {
            out[4 * i] = (byte) (state[i] >>> 24);
            out[4 * i + 1] = (byte) (state[i] >>> 16);
            out[4 * i + 2] = (byte) (state[i] >>> 8);
            out[4 * i + 3] = (byte) state[i];
        }
        return out;
    }
}
