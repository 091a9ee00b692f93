package visa.openplatform;

import javacard.framework.SystemException;
import javacard.framework.Util;

/**
 * Creates a labeled key datum capable of handling a symmetric or asymmetric key
 * class for use with the Security Domain
 *
 */

public class SecurityKey {
	public static final byte MAX_KEY_LENGTH = 0x10;

	private byte[] theKey;

	private byte keyLen;

	/***************************************************************************
	 * Allocates the memory for the key and leaves its value empty.
	 **************************************************************************/
	public SecurityKey() {
		theKey = new byte[MAX_KEY_LENGTH];
		keyLen = MAX_KEY_LENGTH;
	}

	/***************************************************************************
	 * Creates a key of specified value
	 * 
	 * @param bArray
	 *            byte array to copy an existing key
	 **************************************************************************/
	public SecurityKey(byte[] bArray) throws SystemException {
		// Up to 16 bytes are accepted; an empty array gives length 0.
		if (bArray == null || bArray.length > MAX_KEY_LENGTH) {
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}

		// Storage is always 16 bytes; shorter keys use only the first keyLen bytes.
		theKey = new byte[MAX_KEY_LENGTH];
		keyLen = (byte) bArray.length;
		Util.arrayCopy(bArray, (short) 0x0, theKey, (short) 0x0, keyLen);
		
		
	}

	/***************************************************************************
	 * Return the key
	 * 
	 * @return byte key value
	 **************************************************************************/
	public byte[] getKey() {
		// Returns the internal 16-byte array itself, so only keyLen bytes hold the key.
		return theKey;
	}

	/***************************************************************************
	 * Get the length of an existing key
	 * 
	 * @return key size
	 **************************************************************************/
	public byte getKeyLength() {
		return keyLen;
	}

	/***************************************************************************
	 * Set the key data
	 * 
	 * @param bArray
	 *            byte array holding key data
	 **************************************************************************/
	public void setKey(byte[] bArray) throws SystemException {
		if (bArray == null || bArray.length > MAX_KEY_LENGTH) {
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}
		// A shorter key leaves the tail of the previous key in the array.
		keyLen = (byte) bArray.length;

		Util.arrayCopy(bArray, (short) 0x0, theKey, (short) 0x0, keyLen);

		
	}
}
