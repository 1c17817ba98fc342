/*
 * Throws a NullPointerException carrying the caller's message when the argument is null.
 */
package it.telvevia.user.util.jncryptor;

/**
 * Argument checks.
 */
class Validate {

    private Validate() {
    }

    static void notNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
}
