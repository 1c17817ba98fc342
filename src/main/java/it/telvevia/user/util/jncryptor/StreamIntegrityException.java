package it.telvevia.user.util.jncryptor;

import java.io.IOException;

/**
 * An exception that is thrown when the HMAC included with an encryption
 * does not match the one expected during decryption.
 */
public class StreamIntegrityException extends IOException {
    /**
     * This extends IOException rather than CryptorException, so stream methods can throw it, and a
     * CryptorException catch won't see it.
     */
    private static final long serialVersionUID = 1L;

    public StreamIntegrityException() {
        super();
    }

    public StreamIntegrityException(String message) {
        super(message);
    }

    public StreamIntegrityException(Throwable cause) {
        super(cause);
    }

    public StreamIntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
