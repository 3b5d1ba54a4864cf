package cyou.rimuru.mrityu.vault;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests for the vault checks. */
final class II1l {

    private II1l() {
    }

    /** SHA-256 of {@code data}. */
    static byte[] do__86(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
