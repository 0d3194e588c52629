package app.util2;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.HKDFBytesGenerator;
import org.spongycastle.crypto.params.HKDFParameters;

import javax.crypto.ShortBufferException;

/**
 * HKDF (RFC 5869) on HMAC-SHA256: init takes the key material and the salt, doFinal the info and
 * fills the output buffer.
 */
public final class Hkdf {
    public final String algorithm;
    private byte[] key;
    private byte[] salt;

    public Hkdf(String algorithm) {
        this.algorithm = algorithm;
    }

    public void init(byte[] key, byte[] salt) {
        this.key = key;
        this.salt = salt;
    }

    public void doFinal(byte[] info, byte[] out) throws ShortBufferException {
        if (out.length > 255 * 32) {
            throw new ShortBufferException();
        }
        HKDFBytesGenerator generator = new HKDFBytesGenerator(new SHA256Digest());
        generator.init(new HKDFParameters(key, salt, info));
        generator.generateBytes(out, 0, out.length);
    }
}
