/*
 * Checked base exception for cryptor failures, which InvalidHMACException extends; each
 * constructor passes its message and cause unchanged to Exception.
 */
package it.telvevia.user.util.jncryptor;

public class CryptorException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptorException() {
        super();
    }

    public CryptorException(String message) {
        super(message);
    }

    public CryptorException(Throwable cause) {
        super(cause);
    }

    public CryptorException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
