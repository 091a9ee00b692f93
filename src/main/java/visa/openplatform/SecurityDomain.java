package visa.openplatform;

import javacard.framework.APDU;
import javacard.framework.CardRuntimeException;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.SystemException;
import javacard.framework.Util;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacardx.crypto.Cipher;

/**
 * Implements a Visa Open Platform card security domain suitable for use with an
 * OPSystem object
 * 
 */
public final class SecurityDomain implements ProviderSecurityDomain {
	public static final int MAX_CHANNEL_AMOUNT = 0x7f;

	public static final byte MAX_KEY_SET_VERSIONS = 0xa;

	public static final int LONG_BUFFER_LEN = 0x100;

	private static final byte MAX_AID_LEN = 0x10;

	private static final byte MIN_AID_LEN = 0x5;

	private static final byte MAC_LEN = 0x8;
	private static final byte HIGH_ORDER_BYTE = 0x00;

	private int channelNumber = 0x1;

	private byte encrypt_type = 0x0;

	private KeySet[] keySets;

	private KeySet currKeySet;

	private byte keySetsLoaded;

	private byte currKeySetVer;

	private byte currKeyIndex;

	private short keysProcessed; //used to get response for PUT_KEY command

	// macVerified should go false for every channel activity, in case mac must
	// be checked
	private boolean macVerified = false;

	// more PUT KEY commands follow this one
	private boolean morePutKeyCmmds;

	// APDU buffer for memory refs
	private byte[] apduBuffer;

	// Application ID associated with the card manager
	private byte[] aidBytes = { 0x43, 0x61, 0x72, 0x64, 0x4d, 0x61, 0x6e, 0x61,
			0x67, 0x65, 0x72 };

	// key holder across messages
	private byte[] keyBytes = new byte[16];

	// Various card side secret transactions used by secure channels.
	// Used by clear text, mac, encrypt and decrypt
	private byte[] macVal, keyCheck, checkVal;

	private byte[] lastKey = new byte[16];

	private byte[] encSessionKey;

	private byte[] macSessionKey = new byte[16];

	private byte[] cardCryptogram;

	private byte[] cardRandomData;

	private byte[] ICV;

	// card side random data, triple DES key, cipher and MAC for the secure channel
	private RandomData random = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);

	/**
	 * Shared by encrypt and computeCryptogram; each sets its own key before use.
	 */
	private DESKey desKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES,
			KeyBuilder.LENGTH_DES3_2KEY, false);

	private Cipher desCipher = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);

	private Signature desMac = Signature.getInstance(Signature.ALG_DES_MAC8_ISO9797_M2, false);

	public SecurityDomain() {
		keyCheck = new byte[8];
		checkVal = new byte[8];
		macVal = new byte[8];
		ICV = new byte[8];
		keySets = new KeySet[MAX_KEY_SET_VERSIONS];
		keySetsLoaded = (byte) 0x00;
		currKeySetVer = (byte) 0x00;
		currKeyIndex = (byte) 0x01;
		morePutKeyCmmds = false;
	}

	/**
	 * Add a Key Set to the security domain. Add the keyset to the next empty
	 * slot.
	 * 
	 * @param version
	 *            Key set version
	 * @param algorithms
	 *            byte array of key algorithms
	 * @param keys
	 *            key array
	 */
	void addKeySet(byte version, byte[] algorithms,
			SecurityKey[] keys) throws SystemException {

		if (version == 0 || algorithms == null || keys == null) {
			// Version 0 is reserved: openSecureChannel maps it to a loaded set and updateKeys
			// reads it as a new set.
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}
		// build the keyset out in local memory
		keySets[keySetsLoaded] = new KeySet();
		keySets[keySetsLoaded].setVersion(version);
		try {
			// Key indexes start at 1, matching P2 key index 1..3.
			for (byte i = 1; i <= keys.length; i++) {
				keySets[keySetsLoaded].setKeyElement(keys[i - 1], i);
				keySets[keySetsLoaded].setKeyAlgorithm(algorithms[i - 1], i);
			}
		} catch (Exception e) {
			// errors while filling the keyset are ignored
		} finally {
			// increment our keyset (assume no error: think about checking if
			// we've reached our Keyset limit)
			keySetsLoaded++;
		}

	}

	/**
	 * Terminate any secure channel that may be active. Reset any security state
	 * mechanism
	 * 
	 * @param channel
	 *            Logical channel no
	 */
	public void closeSecureChannel(byte channel) throws CardRuntimeException {
		// Channel numbers 1 and below still pass the checks in unwrap and decryptVerifyKey after
		// closing.
		channelNumber = 0x1;
		encrypt_type = (byte) 0x0;
		macVerified = false;
		encSessionKey = null;
		macSessionKey = null;
		for (byte i = (byte) 0; i < ICV.length; i++) {
			ICV[i] = (byte) 0x00;
		}
	}

	/**
	 * Decrypt a key
	 * 
	 * @param offset
	 *            start of encrypted text
	 * @param length
	 *            length of key
	 * @param buffer
	 *            buffer with encrypted text
	 */
	private void decryptKey(short offset, short length, byte[] buffer)
			throws CardRuntimeException {
		Util.arrayCopy(buffer, offset, lastKey, (short) 0, length);
		// TODO actually put the decryption code here
		Util.arrayCopy(lastKey, (short) 0, buffer, offset, length);
	}

	/**
	 * Takes a buffer of data and decrypts a key.
	 * 
	 * @param channel
	 *            Channel on which commands are being received.
	 * @param theAPDU
	 *            APDU containing the encrypted key
	 * @param offset
	 *            offset inside the APDU buffer for the key
	 * @return verify key for key that is either:
	 *         <ol>
	 *         <li>new key that is in encrypted/mac form</li>
	 *         <li>new key that is in clear</li>
	 *         </ol>
	 * 
	 */
	public boolean decryptVerifyKey(byte channel, APDU theAPDU, short offset)
			throws CardRuntimeException {
		short len = 0x0;
		if ((channelNumber == 0) || (channelNumber < channel)) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
		apduBuffer = theAPDU.getBuffer();
		// get to the part where key length is
		offset += 1;
		// The length byte is read unsigned, so 0x90 gives 144, not a negative value; keyBytes
		// holds only 16.
		len = Util.makeShort(HIGH_ORDER_BYTE, apduBuffer[offset++]);
		decryptKey(offset, len, apduBuffer);
		Util.arrayCopy(apduBuffer, offset, keyBytes, (short) 0, len);
		offset += len;
		// The byte after the key gives the check value length; the check value starts one byte
		// later.
		return verifyKey((short) (offset + 0x1),
				apduBuffer[offset], keyCheck, apduBuffer);

	}

	/**
	 * Provide the card side challenge data.
	 * 
	 * @return eight bytes of random card side challenge data
	 */
	private byte[] getCardRandomData() {
		// A fresh 8-byte array per channel, so earlier challenges are not overwritten.
		byte[] data = new byte[8];
		random.generateData(data, (short) 0, (short) data.length);
		return data;
	}

	/**
	 * Get a key set from the list of key sets
	 * 
	 * @param version
	 *            Version of keyset to use
	 */
	private KeySet getKeySet(byte version) {
		// The first slot with a matching version wins; null when none matches.
		for (byte i = (byte) 0x0; i < keySetsLoaded; i++) {
			if (keySets[i].getVersion() == version) {
				return keySets[i];
			}
		}
		return null;

	}

	/**
	 * Initiate a secure channel session
	 * 
	 * @param theAPDU
	 *            APDU containing information to open the channel
	 * @return number of the opened channel
	 * @throws CardRuntimeException
	 *             system error during channel opening
	 */
	public byte openSecureChannel(APDU theAPDU) throws CardRuntimeException {
		closeSecureChannel((byte) channelNumber);

		cardRandomData = getCardRandomData();

		apduBuffer = theAPDU.getBuffer();

		// verify protocol data
		// enforce maximum channel number
		if (channelNumber > MAX_CHANNEL_AMOUNT) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		// verify the key set version
		if (apduBuffer[ISO7816.OFFSET_P1] < -0x01) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}

		// verify the key index
		if (apduBuffer[ISO7816.OFFSET_P2] > 0x03) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}

		// the host challenge must be eight bytes long
		if (apduBuffer[ISO7816.OFFSET_LC] != (byte) 0x08) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}

		currKeySetVer = apduBuffer[ISO7816.OFFSET_P1];

		// key set version zero selects a loaded key set
		if (currKeySetVer == 0x00) {
			if (keySetsLoaded > 1) {
				currKeySetVer = keySets[1].getVersion();
			} else if (keySetsLoaded == 1) {
				currKeySetVer = keySets[0].getVersion();
			}
		}
		// the key set must be loaded
		if (getKeySet(currKeySetVer) == null) {
			ISOException.throwIt(OPSystem.REFERENCED_DATA_NOT_FOUND);
		}
		// key index zero selects the first key
		currKeyIndex = apduBuffer[ISO7816.OFFSET_P2];
		if (currKeyIndex == (byte) 0x00) {
			currKeyIndex = (byte) 0x01;
		}

		// keep the 8 bytes of host challenge
		Util.arrayCopy(apduBuffer, ISO7816.OFFSET_CDATA, checkVal, (short) 0,
				(short) checkVal.length);

		// session encryption key from the challenges and the first key of the key set
		byte[] derivationData = new byte[16];
		// Derivation data is card challenge bytes 4..7, host challenge 0..3, card challenge 0..3,
		// host challenge 4..7; for card C0..C7 and host H0..H7 that gives C4..C7 H0..H3 C0..C3
		// H4..H7.
		Util.arrayCopy(cardRandomData, (short) 4, derivationData, (short) 0, (short) 4);
		Util.arrayCopy(checkVal, (short) 0, derivationData, (short) 4, (short) 4);
		Util.arrayCopy(cardRandomData, (short) 0, derivationData, (short) 8, (short) 4);
		Util.arrayCopy(checkVal, (short) 4, derivationData, (short) 12, (short) 4);
		encSessionKey = new byte[16];
		// Both 8-byte blocks are encrypted separately under key 1 of the selected set, so the
		// 16-byte session key follows from the two challenges alone.
		encrypt(getKeySet(currKeySetVer).getKeyBytes((byte) 1), derivationData, encSessionKey);

		// the card cryptogram: MAC of the host and card challenges
		cardCryptogram = new byte[8];
		// The card cryptogram MACs the host challenge then the card challenge;
		// verifyExternalAuthenticate uses the reverse order, so the two cryptograms differ.
		computeCryptogram(checkVal, cardRandomData, cardCryptogram);

		// last two AID bytes
		short len = (short) aidBytes.length;
		short offset = (short) 2;
		Util.arrayCopy(aidBytes, (short) (len - offset), apduBuffer, ISO7816.OFFSET_CDATA, offset);

		// 8 bytes of CPLC data
		OPSystem.getCPLCData(theAPDU, (short) (ISO7816.OFFSET_CDATA + offset), (short) 0, (short) 8);

		// 1 byte currKeySet ver number
		offset += 8;
		apduBuffer[ISO7816.OFFSET_CDATA + offset++] = currKeySetVer;
		// one byte key index
		apduBuffer[ISO7816.OFFSET_CDATA + offset++] = currKeyIndex;

		// 8 bytes of card challenge
		Util.arrayCopy(cardRandomData, (short) 0, apduBuffer, (short) (ISO7816.OFFSET_CDATA + offset),
				(short) cardRandomData.length);
		offset += cardRandomData.length;

		// copy the card eight byte auth
		Util.arrayCopy(cardCryptogram, (short) 0, apduBuffer, (short) (ISO7816.OFFSET_CDATA + offset),
				(short) cardCryptogram.length);
		offset += cardCryptogram.length;

		// length of the response data
		apduBuffer[ISO7816.OFFSET_LC] = (byte) offset;

		// Returns the number before the increment; closeSecureChannel above resets it to 1, so
		// this returns 1 and leaves 2.
		return (byte) channelNumber++;
	}

	/**
	 * Replace an existing keyset with a new, different keyset
	 * 
	 * @param version
	 *            Version of keyset to replace
	 * @param keys
	 *            New Key set
	 */
	private void setKeySet(byte version, KeySet keys) {
		// Replaces in place and leaves the table unchanged when the version is absent.
		for (byte i = (byte) 0x0; i < keySetsLoaded; i++) {
			if (keySets[i].getVersion() == version) {
				// remove the old key
				keySets[i] = keys;
				return;
			}
		}
	}

	/**
	 * Decompress, decrypt and/or verify an APDU from a host.
	 * 
	 * @param channel
	 *            Logical channel
	 * @param apdu
	 *            Apdu containing host protocol data unit
	 */
	public void unwrap(byte channel, APDU apdu) throws CardRuntimeException {
		if ((channelNumber == 0) || (channelNumber < channel)) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		apduBuffer = apdu.getBuffer();

	}

	/**
	 * Adds a new key set or replaces keys of an existing key set from the
	 * PUT KEY data in the APDU.
	 * 
	 * @param channel
	 *            Logical channel
	 * @param apdu
	 *            APDU containing the commands to manipulate keysets
	 */
	public void updateKeys(byte channel, APDU apdu)
			throws CardRuntimeException {
		byte keyVer = 0, keyIndex = 0, keyAlgorithm = 0, ver = 0, idx = 0;
		short len = 0;
		boolean multiKeys = false, newKeySet = false;
		short offset = 0;

		apduBuffer = apdu.getBuffer();

		if (apduBuffer[ISO7816.OFFSET_P1] == -0x1 || apduBuffer[ISO7816.OFFSET_CDATA] == -0x1) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}

		ver = apduBuffer[ISO7816.OFFSET_P1];

		// The high bit of P1 means more PUT KEY commands follow; the low seven bits are the key
		// set version.
		if ((ver & 0x80) != 0) {
			morePutKeyCmmds = true;
			ver = (byte) (ver & 0x7f);
		} else {
			morePutKeyCmmds = false;
		}
		if (ver > 0x7f) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}

		idx = apduBuffer[ISO7816.OFFSET_P2];
		// The high bit of P2 means several keys; Lc is then read unsigned and must be at least 24.
		if ((idx & 0x80) != 0) {
			multiKeys = true;
			idx = (byte) (idx & 0x7f);
		} else {
			multiKeys = false;
		}

		if ((multiKeys) && (Util.makeShort(HIGH_ORDER_BYTE, apduBuffer[ISO7816.OFFSET_LC]) < 24)) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}

		if (idx < 0x01 || idx > 0x03) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		keyIndex = idx;

		// Version 0 creates a key set whose version, 1..127 and not yet loaded, comes from the
		// first data byte; only key index 1 may start it.
		if (ver == 0) {
			if (idx != 0x1)
				ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);

			if (apduBuffer[ISO7816.OFFSET_CDATA] < 0x1 || apduBuffer[ISO7816.OFFSET_CDATA] > 0x7f)
				ISOException.throwIt(ISO7816.SW_DATA_INVALID);
			keyVer = apduBuffer[ISO7816.OFFSET_CDATA];

			// if the version is set, complain.
			currKeySet = getKeySet(keyVer);
			if (currKeySet != null) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			} else {
				currKeySet = new KeySet();
			}

			newKeySet = true;

		} else {
			currKeySet = getKeySet(ver);
			if (currKeySet == null) {
				ISOException.throwIt(OPSystem.REFERENCED_DATA_NOT_FOUND);
			}

			// A nonzero first data byte that differs from P1 gives the existing set a new version
			// at the end.
			if ((apduBuffer[ISO7816.OFFSET_CDATA] != ver) && (apduBuffer[ISO7816.OFFSET_CDATA] != 0x00)) {
				keyVer = apduBuffer[ISO7816.OFFSET_CDATA];
			} else {
				keyVer = ver;
			}

			newKeySet = false;
		}

		keysProcessed = (short) 0;

		// The first data byte holds the new key set version, so key elements start at offset 6.
		for (offset = 6, len = Util.makeShort(HIGH_ORDER_BYTE, apduBuffer[ISO7816.OFFSET_LC]); offset < len;) {
			keyAlgorithm = apduBuffer[offset];

			if (decryptVerifyKey(channel, apdu, offset)) {
				offset++;
				currKeySet.setKeyAlgorithm(keyAlgorithm, keyIndex);
				currKeySet.setKeyBytes(keyBytes, keyIndex);
				// After the increment, offset is at the length byte; adding length + 5 skips
				// length byte, key, check length byte and a 3-byte check value, so a 16-byte key
				// moves the next element 22 bytes on.
				offset += apduBuffer[offset] + 5;
				keyIndex++;
				// Clearing checkVal also drops the host challenge saved by openSecureChannel.
				for (byte i = 0; i < keyCheck.length; i++) {
					keyCheck[i] = 0x0;
					checkVal[i] = 0x0;
				}

			} else {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}

			keysProcessed++;
		}

		currKeySet.setVersion(keyVer);
		if (newKeySet) {
			// A new set enters the table only after all its keys were parsed.
			if (keySetsLoaded == MAX_KEY_SET_VERSIONS) {
				ISOException.throwIt(ISO7816.SW_FILE_FULL);
			}
			keySets[keySetsLoaded++] = currKeySet;
		}

		apduBuffer[0x0] = keyVer;

		apdu.setOutgoing();
		// One key version byte plus three check value bytes per key; two keys give 7 bytes.
		len = (short) (keysProcessed * 0x3 + 0x1);
		apdu.setOutgoingLength(len);
		apdu.sendBytes((short) 0, len);
	}

	/**
	 * Verify the host, before responding that it can access the card.
	 * 
	 * @param channel
	 *            Channel on which host is verifying
	 * @param theAPDU
	 *            Host APDU
	 */
	public void verifyExternalAuthenticate(byte channel, APDU theAPDU)
			throws CardRuntimeException {
		apduBuffer = theAPDU.getBuffer();
		// encSessionKey is set only by openSecureChannel and cleared by closeSecureChannel.
		if (channelNumber > 0 && encSessionKey != null) {
			if (Util.makeShort(HIGH_ORDER_BYTE, apduBuffer[ISO7816.OFFSET_LC]) == 0x10) {
				// the host cryptogram: MAC of the card and host challenges
				computeCryptogram(cardRandomData, checkVal, macVal);
				if (Util.arrayCompare(apduBuffer, ISO7816.OFFSET_CDATA, macVal, (short) 0, MAC_LEN) != 0) {
					ISOException.throwIt(OPSystem.AUTHENTICATION_FAILED_WARNING);
				}
				// The security level in P1 is kept only after the host cryptogram matched.
				encrypt_type = apduBuffer[ISO7816.OFFSET_P1];

			} else {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}
		} else {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
	}

	/**
	 * Verify a key.
	 * 
	 * @param offset
	 *            offset inside buffer with key
	 * @param length
	 *            length of the key
	 * @param key_vrfn_pt
	 *            key value test string
	 * @param buffer
	 *            buffer with key
	 * @return always true
	 */
	private boolean verifyKey(short offset, short length, byte[] key_vrfn_pt,
			byte[] buffer) {
		// the key check value: eight zero bytes encrypted with the key
		encrypt(keyBytes, new byte[8], key_vrfn_pt);
		// Check value of key k lands at 3 × k + 1, right after the key version byte at offset 0.
		Util.arrayCopy(key_vrfn_pt, (short) 0, buffer, (short) (keysProcessed
				* 0x3 + 0x1), length);
		return true;
	}

	/**
	 * Encrypt data with a triple DES key
	 * 
	 * @param key
	 *            16 byte key
	 * @param data
	 *            data to encrypt, in blocks of eight bytes
	 * @param out
	 *            buffer for the encrypted data
	 */
	private void encrypt(byte[] key, byte[] data, byte[] out) {
		desKey.setKey(key, (short) 0);
		desCipher.init(desKey, Cipher.MODE_ENCRYPT);
		// ECB without padding needs data in multiples of eight bytes; out must be as long as data.
		desCipher.doFinal(data, (short) 0, (short) data.length, out, (short) 0);
	}

	/**
	 * Compute a cryptogram with the session encryption key and a zero ICV
	 * 
	 * @param first
	 *            first eight byte challenge
	 * @param second
	 *            second eight byte challenge
	 * @param out
	 *            buffer for the eight byte cryptogram
	 */
	private void computeCryptogram(byte[] first, byte[] second, byte[] out) {
		// Needs encSessionKey, so callable only after openSecureChannel derived it.
		desKey.setKey(encSessionKey, (short) 0);
		// Method 2 padding turns the 16 challenge bytes into 24, and init without an IV uses a
		// zero ICV.
		desMac.init(desKey, Signature.MODE_SIGN);
		desMac.update(first, (short) 0, (short) 8);
		desMac.sign(second, (short) 0, (short) 8, out, (short) 0);
	}

}
