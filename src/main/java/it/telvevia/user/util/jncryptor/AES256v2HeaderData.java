package it.telvevia.user.util.jncryptor;

/**
 * This class contains the header data for the AES256JNCryptor's
 * built-in binary data specification.
 */
class AES256v2HeaderData {

    /**
     * Layout is version(1) + options(1) + encryption salt(8) + HMAC salt(8) + IV(16) = 34 bytes.
     * Without a password the salts are absent: 1 + 1 + 16 = 18.
     */
    private static final int SIZE_WITH_PASSWORD = 34;
    private static final int SIZE_WITHOUT_PASSWORD = 18;

    static int getSizeWithPassword() {
        return SIZE_WITH_PASSWORD;
    }

    static int getSizeWithoutPassword() {
        return SIZE_WITHOUT_PASSWORD;
    }

    private final byte version;
    private final byte options;
    private final boolean isPasswordBased;
    private final byte[] encryptionSalt;
    private final byte[] hmacSalt;
    private final byte[] iv;

    /**
     * Header has the following format:
     * <ol>
     * <li>First byte indicates version</li>
     * <li>Second byte indicates options</li>
     * <li>If required:
     * <ol>
     * <li><b>Bytes 3-10:</b> A 64 bit encryption salt</li>
     * <li><b>Bytes 11-18:</b> A 64 bit hmac salt</li>
     * </ol>
     * </li>
     * <li><b>Bytes remaining:</b> The initialization vector</li>
     * </ol>
     *
     * @param data The beginning of an encrypted message.
     * @throws InvalidDataException if the data is not encoded using a supported version.
     */
    AES256v2HeaderData(byte[] data) throws InvalidDataException {
        Validate.notNull(data, "Data cannot be null.");

        // The version and options bytes must be read before the required length is known, so only
        // 2 bytes are checked here.
        if (data.length < 2) {
            throw new InvalidDataException("Not enough data to read header.");
        }

        int position = 0;

        version = data[position++];
        // Only version 3 is accepted.
        if (version != 3) {
            throw new InvalidDataException(
                    String.format("Expected version %d but found %d.", 3, version));
        }

        options = data[position++];

        // Only the values 0 and 1 are accepted, so any other bit set in options is rejected.
        if (options != 0 && options != 1) {
            throw new InvalidDataException("Unrecognised bit in the options byte.");
        }

        isPasswordBased = (options & 1) == 1;
        int minimumLength;
        if (isPasswordBased) {
            minimumLength = SIZE_WITH_PASSWORD;
        } else {
            minimumLength = SIZE_WITHOUT_PASSWORD;
        }
        // This check comes before every arraycopy, so the copies below stay within the array.
        if (data.length < minimumLength) {
            throw new InvalidDataException(String.format("Data must be a minimum length of %d " +
                    "bytes, but found %d bytes.", minimumLength, data.length));
        }

        if (isPasswordBased) {
            encryptionSalt = new byte[8];
            System.arraycopy(data, position, encryptionSalt, 0, encryptionSalt.length);
            position += encryptionSalt.length;

            hmacSalt = new byte[8];
            System.arraycopy(data, position, hmacSalt, 0, hmacSalt.length);
            position += hmacSalt.length;
        } else {
            // Both salts are null for key-based data, so callers must check isPasswordBased first.
            encryptionSalt = hmacSalt = null;
        }

        // The IV starts at offset 18 for password data and at offset 2 otherwise. Bytes after the
        // header are not read.
        iv = new byte[16];
        System.arraycopy(data, position, iv, 0, iv.length);
        position += iv.length;
    }

    byte getVersion() {
        return version;
    }

    byte getOptions() {
        return options;
    }

    byte[] getEncryptionSalt() {
        return encryptionSalt;
    }

    byte[] getHmacSalt() {
        return hmacSalt;
    }

    byte[] getIv() {
        return iv;
    }

    boolean isPasswordBased() {
        return isPasswordBased;
    }
}
