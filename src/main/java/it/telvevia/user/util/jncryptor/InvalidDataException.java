package it.telvevia.user.util.jncryptor;

/**
 * Thrown when data does not have the layout of the expected format.
 */
class InvalidDataException extends Exception {
    private static final long serialVersionUID = 1L;

    InvalidDataException(String message) {
        super(message);
    }
}
