package it.telvevia.user.util.jncryptor;

import javax.crypto.SecretKey;

/**
 * An interface which specifies the method signatures required
 * to properly build a JNCryptor.
 * <p/>
 * JNCryptor was developed for cross-platform encryption/decryption.
 */
public interface JNCryptor {
    /**
     * Returns the version number specific to this cryptor.
     * Each cryptor should have it's own unique version number.
     *
     * @return The version number.
     */
    int getVersionNumber();

    /**
     * Returns generated key (encryption or hmac) based off of the
     * given password and salt as a SecretKey object for decrypting
     * PBKDF encoded messages.
     *
     * @param password The password used.
     * @param salt     The salt used.
     * @return The secret key.
     * @throws CryptorException If key generation fails.
     */
    SecretKey keyForPassword(char[] password, byte[] salt)
            throws CryptorException;

    /**
     * Returns the number of PBKDF2 iterations used to generate a key from a
     * password.
     *
     * @return The number of iterations
     * @see #setPBKDFIterations(int)
     */
    int getPBKDFIterations();

    /**
     * Sets the number of PBKDF2 iterations used to generate a key from a
     * password. Higher numbers make it harder to brute force a password,
     * but also increase the amount of time to encrypt and decrypt.
     *
     * @param pbkdfIterations The number of PBKDF2 iterations to use.
     */
    void setPBKDFIterations(int pbkdfIterations);

    /**
     * Returns the encoded ciphertext of this byte[], given a
     * SecretKey object for the encryptionKey and a SecretKey
     * object for the hmacKey. When possible, encryption should
     * be done with encryptionKey and hmacKey encoded rather than
     * encoding passwords.
     *
     * @param plaintext     The bytes to encrypt.
     * @param encryptionKey The encryption key.
     * @param hmacKey       The HMAC key.
     * @return The encrypted data in bytes.
     * @throws CryptorException If the encryption fails.
     */
    byte[] encryptData(byte[] plaintext, SecretKey encryptionKey, SecretKey hmacKey)
            throws CryptorException;

    /**
     * Returns the encoded ciphertext of this byte[], given a
     * password (as a char[]). Let this method do the key generation.
     *
     * @param plaintext The bytes to encrypt.
     * @param password  The password used for encryption.
     * @return The encrypted data in bytes.
     * @throws CryptorException If the encryption fails.
     */
    byte[] encryptData(byte[] plaintext, char[] password)
            throws CryptorException;

    /**
     * Returns the decrypted ciphertext of this byte[], given a
     * SecretKey object for the encryptionKey and a SecretKey
     * object for the hmacKey. When possible, decryption should
     * be done with encryptionKey and hmacKey encoded rather than
     * encoding passwords.
     *
     * @param ciphertext    The encrypted bytes to be decrypted. Must have the
     *                      correct format.
     * @param encryptionKey The encryption key.
     * @param hmacKey       The HMAC key.
     * @return The plaintext data in bytes.
     * @throws CryptorException If the decryption fails.
     */
    byte[] decryptData(byte[] ciphertext, SecretKey encryptionKey, SecretKey hmacKey)
            throws CryptorException, InvalidHMACException;

    /**
     * Returns the decrypted ciphertext of this byte[], given a
     * password (as a char[]). Let this method do the key generation.
     *
     * @param ciphertext The encrypted bytes to be decrypted. Must have the
     *                   correct format.
     * @param password   The password used for encryption.
     * @return The plaintext data.
     * @throws CryptorException If the decryption fails.
     */
    byte[] decryptData(byte[] ciphertext, char[] password)
            throws CryptorException, InvalidHMACException;

}
