/*
 * Exposes the JNCryptor library's AES-256 cryptor through the app's JNCryptor interface. Each
 * method delegates to the one library instance this object holds, so an iteration count set
 * through setPBKDFIterations applies to later calls on the same object. Each library exception is
 * rethrown as the app's own exception type, keeping its message and cause.
 */
package it.telvevia.user.util.jncryptor;

import javax.crypto.SecretKey;

/**
 * RNCryptor's AES-256 data format (version 3), done by the JNCryptor library.
 */
public class AES256JNCryptor implements JNCryptor {

	private final org.cryptonode.jncryptor.AES256JNCryptor cryptor = new org.cryptonode.jncryptor.AES256JNCryptor();

	@Override
	public int getVersionNumber() {
		return cryptor.getVersionNumber();
	}

	@Override
	public SecretKey keyForPassword(char[] password, byte[] salt) throws CryptorException {
		try {
			// Derives a key from the password and salt using the current PBKDF iteration count;
			// the same password, salt and count always give the same key.
			return cryptor.keyForPassword(password, salt);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw new CryptorException(e.getMessage(), e);
		}
	}

	@Override
	public int getPBKDFIterations() {
		return cryptor.getPBKDFIterations();
	}

	@Override
	public void setPBKDFIterations(int pbkdfIterations) {
		cryptor.setPBKDFIterations(pbkdfIterations);
	}

	@Override
	public byte[] encryptData(byte[] plaintext, SecretKey encryptionKey, SecretKey hmacKey) throws CryptorException {
		try {
			// Uses the two keys exactly as given; they can come from keyForPassword.
			return cryptor.encryptData(plaintext, encryptionKey, hmacKey);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw new CryptorException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] encryptData(byte[] plaintext, char[] password) throws CryptorException {
		try {
			return cryptor.encryptData(plaintext, password);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw new CryptorException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] decryptData(byte[] ciphertext, SecretKey encryptionKey, SecretKey hmacKey) throws CryptorException, InvalidHMACException {
		try {
			// The HMAC catch comes first so that an authentication failure reaches the caller as
			// InvalidHMACException rather than as the general CryptorException.
			return cryptor.decryptData(ciphertext, encryptionKey, hmacKey);
		} catch (org.cryptonode.jncryptor.InvalidHMACException e) {
			throw new InvalidHMACException(e.getMessage(), e);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw new CryptorException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] decryptData(byte[] ciphertext, char[] password) throws CryptorException, InvalidHMACException {
		try {
			return cryptor.decryptData(ciphertext, password);
		} catch (org.cryptonode.jncryptor.InvalidHMACException e) {
			throw new InvalidHMACException(e.getMessage(), e);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw new CryptorException(e.getMessage(), e);
		}
	}
}
