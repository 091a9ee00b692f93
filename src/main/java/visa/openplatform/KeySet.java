package visa.openplatform;

import javacard.framework.SystemException;

/**
 * KeySet class - holds up to MAX_KEYS keys and their algorithms, indexed from 1.
 */
public final class KeySet {

	/** Constant value meaning the max amount of keys allowed */
	public static final byte MAX_KEYS = 3;

	/** The version of Keyset being used */
	private byte keySetVersion = 0;

	/** The algorithm of each key */
	private byte[] keyAlgorithm = new byte[MAX_KEYS];

	/** The array of security keys */
	private SecurityKey[] keyArray = new SecurityKey[MAX_KEYS];

	public byte getKeyAlgorithm(byte index) {
		if(index < 1 || index > MAX_KEYS)
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		// Callers use indexes 1 to MAX_KEYS, and the pre-decrement maps them to array slots. For
		// example, index 3 reads slot 2.
		return keyAlgorithm[--index];
	}

	public byte[] getKeyBytes(byte index) {
		if(index < 1 || index > MAX_KEYS)
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		// A slot never set is null, so this throws NullPointerException.
		return keyArray[--index].getKey();
	}

	public SecurityKey getKeyElement(byte index) {
		if(index < 1 || index > MAX_KEYS)
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		return keyArray[--index];
	}

	public byte getVersion() {
		return keySetVersion;
	}

	public void setKeyAlgorithm(byte val, byte index)
	throws SystemException {
		if(index < 1 || index > MAX_KEYS)
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		else
			keyAlgorithm[--index] = val;
	}

	public void setKeyBytes(byte[] bArray, byte index)
	throws SystemException {
		if(index < 1 || index > MAX_KEYS || bArray == null)
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		else {
			// Each call creates a new SecurityKey, which replaces any element set earlier for that
			// index.
			keyArray[--index] = new SecurityKey();
			keyArray[index].setKey(bArray);
		}
	}

	public void setKeyElement(SecurityKey key, byte index)
	throws SystemException {
		if(index < 1 || index > MAX_KEYS || key == null)
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		else
			keyArray[--index] = key;
	}

	public void setVersion(byte ver)
	throws SystemException {
		// Version 0 is refused, so 0 can only mean that no version was ever set.
		if(ver == 0)
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		else
			keySetVersion = ver;
	}

}
