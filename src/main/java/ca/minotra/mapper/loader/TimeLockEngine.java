package ca.minotra.mapper.loader;

import java.security.GeneralSecurityException;
import java.time.LocalDate;

import javax.crypto.SecretKey;

/**
 * Stand-in for the decryption of time-locked class files. Class decryption is not available
 * here: every call is refused, so MappingClassLoader keeps no file key and only plain class files
 * load.
 */
final class TimeLockEngine {
    private TimeLockEngine() {
    }

    static SecretKey deriveWindowKey(SecretKey userKey, LocalDate effective, LocalDate expiry) throws GeneralSecurityException {
        throw new GeneralSecurityException("class decryption is not available here");
    }

    static byte[] decrypt(byte[] data, SecretKey key) throws GeneralSecurityException {
        throw new GeneralSecurityException("class decryption is not available here");
    }
}
