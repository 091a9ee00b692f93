package visa.openplatform;

import javacard.framework.APDU;

/**
 * OP System class
 * Provides static access to the Card Manager services.
 */
public final class OPSystem {

	/** The Applet is logically deleted */
	public static final byte APPLET_LOGICALLY_DELETED = (byte) 0x00;

	/** The Applet is installed */
	public static final byte APPLET_INSTALLED = (byte) 0x03;

	/** The Applet is selectable */
	public static final byte APPLET_SELECTABLE = (byte) 0x07;

	/** The Applet is personalized */
	public static final byte APPLET_PERSONALIZED = (byte) 0x0f;

	/** The Applet is blocked */
	public static final byte APPLET_BLOCKED = (byte) 0x7f;

	/** The Applet is locked */
	public static final byte APPLET_LOCKED = (byte) 0xff;

	/** The package has been loaded */
	public static final byte PACKAGE_LOADED = (byte) 0x01;

	/** The package has been logically deleted */
	public static final byte PACKAGE_LOGICALLY_DELETED = (byte) 0x00;

	/** The Card OP is ready */
	public static final byte CARD_OP_READY = (byte) 0x01;

	/** The Card has been initialized */
	public static final byte CARD_INITIALIZED = (byte) 0x07;

	/** The Card has been secured */
	public static final byte CARD_SECURED = (byte) 0x0f;

	/** The Card Manager has been locked */
	public static final byte CARD_CM_LOCKED = (byte) 0x7f;

	/** The Card has been terminated */
	public static final byte CARD_TERMINATED = (byte) 0xff;

	/** The cla parameter as defined by Open Platform*/
	static final byte CLA_OP = (byte) 0x80;

	/** The cla parameter as defined by Open Platform*/
	static final byte CLA_OP_ENC = (byte) 0x84;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_APPEND_RECORD = (byte) 0xe2;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_DELETE = (byte) 0xe4;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_GET_DATA = (byte) 0xca;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_GET_STATUS = (byte) 0xf2;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_INSTALL = (byte) 0xe6;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_LOAD = (byte) 0xe8;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_PIN_CHANGE = (byte) 0x24;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_PUT_DATA = (byte) 0xda;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_PUT_KEY = (byte) 0xd8;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_READ_RECORD = (byte) 0xb2;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_SET_STATUS = (byte) 0xf0;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_UPDATE_BINARY = (byte) 0xd6;

	/** The ins parameter as defined by Open Platform */
	static final byte INS_OP_UPDATE_RECORD = (byte) 0xdc;

	/** The ins parameter as defined by the ISO */
	static final byte INS_ISO_INITIALIZE_UPDATE = (byte) 0x50;

	/** The ins parameter as defined by the ISO */
	static final byte INS_ISO_VERIFY = (byte) 0x20;

	/** The p1 parameter as defined by Open Platform */
	static final byte P1_OP_CARD_STATUS = (byte) 0x80;

	/** The p1 parameter as defined by Open Platform */
	static final byte P1_OP_APPLET_STATUS = (byte) 0x40;

	/** The p1 parameter as defined by Open Platform */
	static final byte P1_OP_FILE_STATUS = 0x20;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_CARD_FABRICATION = (short) 0x9f6a;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_MODULE_FABRICATION = (short) 0x9f69;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_CARD_MANUFACTURER = (short) 0x9f68;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_PRE_PERSONALISER = (short) 0x9f67;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_PERSONALISER = (short) 0x9f66;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_APPLET_PERSONALIZATION_KEY = (short) 0x9f6f;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_APPLET_LIFECYCLE = (short) 0x9f70;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_CARD_LIFECYCLE = (short) 0x9f71;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_CARD_CPLC = (short) 0x9f7f;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_ISSUER_BIN = (short) 0x42;

	/** The p1 - p2 parameters as defined by Open Platform */
	static final short P2_OP_CARD_ISSUER_DATA = (short) 0x45;

	/** Privilege bit of the applet properties */
	static final byte PROP_SECURITY_DOMAIN_BIT = (byte) 0x80;

	/** Privilege bit of the applet properties */
	static final byte PROP_SECURITY_DOMAIN_DAP_BIT = (byte) 0x40;

	/** Privilege bit of the applet properties */
	static final byte PROP_SECURITY_DOMAIN_DEL_BIT = (byte) 0x20;

	/** Privilege bit of the applet properties */
	static final byte PROP_CARD_LOCK_BIT = (byte) 0x10;

	/** Privilege bit of the applet properties */
	static final byte PROP_CARD_TERMINATE_BIT = (byte) 0x08;

	/** Privilege bit of the applet properties */
	static final byte PROP_DEFAULT_APPLET_BIT = (byte) 0x04;

	/** Privilege bit of the applet properties */
	static final byte PROP_SET_PIN_BIT = (byte) 0x02;

	/** Privilege bit of the applet properties */
	static final byte PROP_LOAD_FILE_BIT = (byte) 0x01;

	/** Parameter used to get the security domain */
	static final byte PARAM_GET_SECURITY_DOMAIN = (byte) 0x01;

	/** The diagnostic data can be used to help diagnose the error. Proceed with the initialization and then retry if required. */
	static final short NO_SPECIFIC_DIAGNOSIS_WARNING = (short) 0x6200;

	/** The application may be functioning correctly if all the required files are present. This can be checked with the GET STATUS command. */
	static final short APPLICATION_INVALIDATED = (short) 0x6283;

	/** The authentication failed but the security domain has not restricted its use yet. So retry again. */
	static final short AUTHENTICATION_FAILED_WARNING = (short) 0x6300;

	/** The cause of the error can be deduced from the error type in the error log store. Proceed with the initialization and then retry if required. */
	static final short NO_SPECIFIC_DIAGNOSIS_ERROR = (short) 0x6400;

	/** The requested AID or key references to any pointed data have not been found. */
	static final short REFERENCED_DATA_NOT_FOUND = (short) 0x6a88;

	/** Constructor for the OP System Class */
	OPSystem() { }

    /** Copies the Card Production Life Cycle Data from CardManager into the APDU
	 */
	public static void getCPLCData(APDU apdu, short apdu_offset, short cplc_offset, short length) {
		// OPSystem keeps no state. Each static method here passes its arguments unchanged to
		// CardManager and returns the result as is, so any check or state change happens there.
		CardManager.getCPLCData(apdu, apdu_offset, cplc_offset, length);
	}

	/** Returns the current state of the javacard
	 * @return the state from CardManager.
	 */
	public static byte getCardContentState() {
        return CardManager.getCardContentState();
    }

	/** Returns the current state of the CardManager object
	 * @return the state from CardManager.
	 */
	public static byte getCardManagerState() {
        return CardManager.getCardManagerState();
    }

	/**
	 * The result is typed as ProviderSecurityDomain, which extends Shareable, so its secure
	 * channel methods are reached through that interface.
	 */
	public static ProviderSecurityDomain getSecurityDomain() {
        return CardManager.getSecurityDomain();
    }

	/**
	 * @return The remaining PIN tries from CardManager.
	 */
	public static byte getTriesRemaining() {
        return CardManager.getTriesRemaining();
    }

	/** Sets the current state of the CardManager object to CARD_CM_LOCKED
	 * @return the result from CardManager.
	 */
	public static boolean lockCardManager() {
        return CardManager.lockCardManager();
    }

	/**
	 * length is a byte, so it can be 127 at most. Bytes are read from buffer starting at offset.
	 */
	public static boolean setATRHistBytes(byte[] buffer, short offset, byte length) {
        return CardManager.setATRHistBytes(buffer, offset, length);
    }

	/** Sets the state of the current Card object
	 * @param cardstate The new state of the Card object.
	 * @return the result from CardManager.
	 */
	public static boolean setCardContentState(byte cardstate) {
        return CardManager.setCardContentState(cardstate);
    }

	/**
	 * offset is an index into the APDU's buffer, and it is passed on to CardManager unchanged.
	 */
	public static boolean setPin(APDU apdu, short offset) {
        return CardManager.setPin(apdu, offset);
    }

	/** Sets the state of the current CardManager object to CARD_TERMINATED
	 * @return the result from CardManager.
	 */
	public static boolean terminateCardManager() {
        return CardManager.terminateCardManager();
    }

	/**
	 * Like setPin, this passes the APDU and buffer offset as given. The boolean comes straight
	 * from CardManager.
	 */
	public static boolean verifyPin(APDU apdu, short offset) {
        return CardManager.verifyPin(apdu, offset);
    }


}
