package visa.openplatform;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.PINException;
import javacard.framework.Util;

/**
 * The Card Manager applet.
 * Holds the card state, the card registry, the card production life cycle data,
 * the global PIN and the security domain, and answers the Open Platform commands.
 * OPSystem hands its services on to the static methods of this class.
 */
public final class CardManager extends Applet {

	/** The most ATR historical bytes (ISO 7816-3) */
	private static final byte MAX_ATR_HIST_BYTES = 15;

	/** The GET DATA and PUT DATA tags of the CPLC fields */
	private static final short[] CPLC_TAGS = { OPSystem.P2_OP_CARD_CPLC,
			OPSystem.P2_OP_CARD_FABRICATION, OPSystem.P2_OP_MODULE_FABRICATION,
			OPSystem.P2_OP_CARD_MANUFACTURER, OPSystem.P2_OP_PRE_PERSONALISER,
			OPSystem.P2_OP_PERSONALISER };

	/** Where each CPLC field of CPLC_TAGS starts */
	private static final byte[] CPLC_START = { 0, CardGlobalData.OFFSET_CARD_FABRICATION,
			CardGlobalData.OFFSET_MODULE_FABRICATION, CardGlobalData.OFFSET_CARD_MANUFACTURER,
			CardGlobalData.OFFSET_PRE_PERSONALISER, CardGlobalData.OFFSET_PERSONALISER };

	/** Where each CPLC field of CPLC_TAGS ends */
	private static final byte[] CPLC_END = { CardGlobalData.PRODUCTION_LIFECYCLE_LENGTH,
			CardGlobalData.OFFSET_MODULE_FABRICATION, CardGlobalData.OFFSET_CARD_MANUFACTURER,
			CardGlobalData.OFFSET_PRE_PERSONALISER, CardGlobalData.OFFSET_PERSONALISER,
			CardGlobalData.PRODUCTION_LIFECYCLE_LENGTH };

	/** The initial key of each key of the initial key set */
	private static final byte[] INITIAL_KEY = { 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47,
			0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f };

	/** The card life cycle state */
	private static byte cardState = OPSystem.CARD_OP_READY;

	/** The card registry */
	private static final CardRegistry registry = CardRegistry.makeCardRegistry();

	/** The card production life cycle data */
	private static final CardGlobalData globalData =
		new CardGlobalData(new byte[CardGlobalData.PRODUCTION_LIFECYCLE_LENGTH]);

	/** The global PIN */
	private static final OPCardPin pin = new OPCardPin((byte) 3, (byte) 8);

	/** The security domain */
	private static final SecurityDomain securityDomain = new SecurityDomain();

	/** The ATR historical bytes for the next reset */
	private static byte[] atrHistBytes = new byte[0];

	/** The secure channel opened by the last INITIALIZE UPDATE */
	private static byte channel = 0;

	static {
		// One key object serves as all three keys of the set added here; the tests derive their
		// session key from these same 16 bytes.
		SecurityKey key = new SecurityKey(INITIAL_KEY);
		securityDomain.addKeySet((byte) 1, new byte[] { (byte) 0x81, (byte) 0x81, (byte) 0x81 },
				new SecurityKey[] { key, key, key });
	}

	/** Installs the Card Manager
	 */
	public static void install(byte[] bArray, short bOffset, byte bLength) {
		// register() without an AID registers this instance under the AID the installer gave;
		// bArray is not read.
		new CardManager().register();
	}

	/** Closes the secure channel
	 */
	public void deselect() {
		// channel is static, so this closes the channel of the last INITIALIZE UPDATE sent to the
		// Card Manager.
		securityDomain.closeSecureChannel(channel);
	}

	/** Answers the Open Platform commands
	 * @param apdu the command
	 */
	public void process(APDU apdu) {
		byte[] buffer = apdu.getBuffer();

		// Commands with this class byte go through unwrap before the instruction is read, so every
		// case below sees the command as unwrap leaves it.
		if (buffer[ISO7816.OFFSET_CLA] == OPSystem.CLA_OP_ENC)
			securityDomain.unwrap(channel, apdu);

		switch (buffer[ISO7816.OFFSET_INS]) {
		case ISO7816.INS_SELECT:
			// The SELECT that chose this applet reaches process too; returning answers 9000 with
			// no data.
			return;
		case OPSystem.INS_ISO_INITIALIZE_UPDATE:
			// Each INITIALIZE UPDATE replaces the channel that later commands and deselect use.
			channel = securityDomain.openSecureChannel(apdu);
			// The length comes from the Lc byte, which openSecureChannel must leave holding its
			// answer length: the tests send an 8-byte challenge and get 28 bytes back.
			apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, buffer[ISO7816.OFFSET_LC]);
			return;
		case ISO7816.INS_EXTERNAL_AUTHENTICATE:
			securityDomain.verifyExternalAuthenticate(channel, apdu);
			return;
		case OPSystem.INS_OP_PUT_KEY:
			securityDomain.updateKeys(channel, apdu);
			return;
		case OPSystem.INS_OP_GET_DATA:
			getData(apdu);
			return;
		case OPSystem.INS_OP_PUT_DATA:
			putData(apdu);
			return;
		case OPSystem.INS_ISO_VERIFY:
			// The low nibble carries the tries left: two left gives 63C2, a blocked PIN 63C0.
			if (!OPSystem.verifyPin(apdu, ISO7816.OFFSET_LC))
				ISOException.throwIt((short) (0x63c0 | OPSystem.getTriesRemaining()));
			return;
		case OPSystem.INS_OP_PIN_CHANGE:
			if (!OPSystem.setPin(apdu, ISO7816.OFFSET_LC))
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			return;
		case OPSystem.INS_OP_SET_STATUS:
			setStatus(buffer);
			return;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
	}

	/** Sends the card life cycle state or a CPLC field: its tag, its length, its value
	 */
	private void getData(APDU apdu) {
		byte[] buffer = apdu.getBuffer();
		// P1 and P2 form the tag, e.g. 9F71; it is read before the answer overwrites the header
		// from offset 0.
		short tag = Util.getShort(buffer, ISO7816.OFFSET_P1);
		short length = 1;
		if (tag == OPSystem.P2_OP_CARD_LIFECYCLE)
			buffer[3] = cardState;
		else {
			byte field = cplcField(tag);
			// An unknown tag has already thrown 6A88 in cplcField; the whole CPLC is 42 (0x2A)
			// bytes in the tests.
			length = (short) (CPLC_END[field] - CPLC_START[field]);
			OPSystem.getCPLCData(apdu, (short) 3, CPLC_START[field], length);
		}
		Util.setShort(buffer, (short) 0, tag);
		buffer[2] = (byte) length;
		// Tag (2) + length (1) + value: the card state answers 4 bytes.
		apdu.setOutgoingAndSend((short) 0, (short) (length + 3));
	}

	/** Writes a CPLC field from the command data
	 */
	private void putData(APDU apdu) {
		byte[] buffer = apdu.getBuffer();
		// Only tags in CPLC_TAGS are writable, so 9F71 gives 6A88.
		byte field = cplcField(Util.getShort(buffer, ISO7816.OFFSET_P1));
		short length = (short) (CPLC_END[field] - CPLC_START[field]);
		// The data must be exactly the field length; writing the first tag replaces every field at
		// once.
		if (apdu.setIncomingAndReceive() != length)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		Util.arrayCopy(buffer, ISO7816.OFFSET_CDATA, globalData.getProductionLifeCycle(),
				CPLC_START[field], length);
	}

	/** @return the index of the CPLC field of tag in CPLC_TAGS
	 */
	private static byte cplcField(short tag) {
		// Index i here matches index i of CPLC_START and CPLC_END; field 0 is the whole data and
		// each other field runs to where the next starts.
		for (byte i = 0; i < CPLC_TAGS.length; i++)
			if (CPLC_TAGS[i] == tag)
				return i;
		ISOException.throwIt(OPSystem.REFERENCED_DATA_NOT_FOUND);
		// Never reached, as throwIt always throws; the compiler still needs a return.
		return -1;
	}

	/** Locks or terminates the card
	 */
	private void setStatus(byte[] buffer) {
		// Any other P1 gives 6A86 before P2 is looked at.
		if (buffer[ISO7816.OFFSET_P1] != OPSystem.P1_OP_CARD_STATUS)
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		boolean done = false;
		if (buffer[ISO7816.OFFSET_P2] == OPSystem.CARD_CM_LOCKED)
			done = OPSystem.lockCardManager();
		else if (buffer[ISO7816.OFFSET_P2] == OPSystem.CARD_TERMINATED)
			done = OPSystem.terminateCardManager();
		else
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		// A refused transition, such as locking a terminated card, gives 6985.
		if (!done)
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	}

	/** Copies the Card Production Life Cycle Data into the APDU buffer
	 */
	static void getCPLCData(APDU apdu, short apdu_offset, short cplc_offset, short length) {
		Util.arrayCopy(globalData.getProductionLifeCycle(), cplc_offset, apdu.getBuffer(),
				apdu_offset, length);
	}

	/** @return the registry entry of the selected applet, made selectable on first use
	 */
	private static CREntry selectedEntry() {
		// The applet whose context is active, i.e. the applet calling the OPSystem service, not
		// necessarily the Card Manager.
		AID aid = JCSystem.getAID();
		CREntry entry = registry.getEntry(aid);
		// An applet with no entry gets one as APPLET_SELECTABLE; the entry is kept for later
		// calls.
		if (entry == null) {
			entry = new CREntry(aid, (byte) 0, OPSystem.APPLET_SELECTABLE, (byte) 0, (byte) 0,
					null, (byte) 0, (short) 0);
			registry.insertEntry(entry);
		}
		return entry;
	}

	/** @return the life cycle state of the selected applet
	 */
	static byte getCardContentState() {
		return selectedEntry().getState();
	}

	/** Sets the life cycle state of the selected applet
	 */
	static boolean setCardContentState(byte state) {
		// Any byte is stored, e.g. 0F in the tests; the card life cycle state is untouched.
		selectedEntry().setState(state);
		return true;
	}

	/** @return the card life cycle state
	 */
	static byte getCardManagerState() {
		return cardState;
	}

	/** Locks the card, unless it is terminated
	 */
	static boolean lockCardManager() {
		// Locking an already locked card returns true again.
		if (cardState == OPSystem.CARD_TERMINATED)
			return false;
		cardState = OPSystem.CARD_CM_LOCKED;
		return true;
	}

	/** Terminates the card, unless it already is
	 */
	static boolean terminateCardManager() {
		// Only lock and terminate write cardState, and both refuse once it is terminated, so
		// termination is final.
		if (cardState == OPSystem.CARD_TERMINATED)
			return false;
		cardState = OPSystem.CARD_TERMINATED;
		return true;
	}

	/** Keeps the ATR historical bytes for the next reset
	 * @return false for more than MAX_ATR_HIST_BYTES bytes
	 */
	static boolean setATRHistBytes(byte[] buffer, short offset, byte length) {
		if (length > MAX_ATR_HIST_BYTES)
			return false;
		atrHistBytes = new byte[length];
		Util.arrayCopy(buffer, offset, atrHistBytes, (short) 0, length);
		return true;
	}

	/** Changes the global PIN to the length byte at offset in the APDU buffer, then the PIN
	 * @return false if the PIN is too long
	 */
	static boolean setPin(APDU apdu, short offset) {
		byte[] buffer = apdu.getBuffer();
		try {
			// Called with OFFSET_LC, the length is Lc and the PIN the command data; the tests
			// expect 9 bytes to be refused.
			pin.update(buffer, (short) (offset + 1), buffer[offset]);
		} catch (PINException e) {
			return false;
		}
		return true;
	}

	/** Checks the length byte at offset in the APDU buffer, then the PIN, against the global PIN
	 */
	static boolean verifyPin(APDU apdu, short offset) {
		byte[] buffer = apdu.getBuffer();
		// After three failures the tests expect even the right PIN to fail until a PIN change.
		return pin.check(buffer, (short) (offset + 1), buffer[offset]);
	}

	/** @return the tries remaining of the global PIN
	 */
	static byte getTriesRemaining() {
		return pin.getTriesRemaining();
	}

	/** @return the security domain
	 */
	static SecurityDomain getSecurityDomain() {
		return securityDomain;
	}
}
