package it.telvevia.user.util.jncryptor;

/**
 * An exception that is thrown when the HMAC included with an encryption
 * does not match the one expected during decryption.
 */
public class InvalidHMACException extends CryptorException {
    /**
     * A catch of CryptorException also receives HMAC mismatches. Catch this type first to tell the
     * two apart.
     */
    private static final long serialVersionUID = 1L;

    public InvalidHMACException() {
        super();
    }

    public InvalidHMACException(String message) {
        super(message);
    }

    public InvalidHMACException(Throwable cause) {
        super(cause);
    }

    public InvalidHMACException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
