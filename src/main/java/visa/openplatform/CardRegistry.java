package visa.openplatform;

import javacard.framework.AID;

/**
 * Holds the CREntry objects of the card. Only created once
 */
class CardRegistry {

	/** Constant value for non-existent application in CardRegistry */
	public static final byte APP_NULL = (byte) -1;

	/** Constant value for the max amount of applications allowed in the registry */
	public static final byte APPS_MAX = (byte) 16;

	/** Index to the first application in the table */
	public static final byte APP_FIRST = (byte) 0;

	/** Instance Count so that only one can created */
	private static byte instance_count = (byte)0;

	/** An array to hold the applications */
	private CREntry[] AppRegistry;

	/** Counter to keep track of the next index in the CR */
	private byte nextAvailEntryIndex = 0;


	/** Private Constructor to ensure only creating one only */
	private CardRegistry() {

		// The count never goes back down, so any later makeCardRegistry call throws.
		instance_count++;
		AppRegistry = new CREntry[APPS_MAX];

	}

	/** Deletes the applet that is passed in from the CardRegistry array
	 * @param entry An object that references the CardRegistry entry
	 */
	void deleteEntry(CREntry entry) {

		for(byte i=0; i<APPS_MAX; i++) {

			// Only the first matching slot is cleared. The slot stays null, and insertEntry reuses
			// it. A null entry throws NullPointerException.
			if(AppRegistry[i] != null && AppRegistry[i].getAID().equals(entry.getAID())) {
				AppRegistry[i] = null;
				break;
			}
		}
	}

	/**
	 * @param index An index to the CR array
	 * @return a CREntry object, may be null
	 */
	CREntry getEntry(byte index) {
		// index must be 0 to APPS_MAX-1. APP_NULL (-1) throws ArrayIndexOutOfBoundsException.
		return AppRegistry[index];
	}

	/**
	 * @param aid A reference to the AID object in CREntry
	 * @return a CREntry object, may be null
	 */
	CREntry getEntry(AID aid) {
		for(byte i=0; i< APPS_MAX; i++)
			if(AppRegistry[i] != null && AppRegistry[i].getAID().equals(aid))
				return AppRegistry[i];
		return null;
	}

	/** Inserts an application in the registry array
	 * @param entry A reference to a CREntry object to be inserted
	 */
	void insertEntry(CREntry entry) {

		// The entry goes into the lowest null slot. When all 16 slots are taken, it is dropped
		// without any error.
		for(byte i=0; i<APPS_MAX; i++) {
			 if(AppRegistry[i] == null) {
				 AppRegistry[i] = entry;
				 break;
			 }
		}
	}

	/**Creates a Card Registry object
	 * @return A CardRegistry object to be used
	 * @throws SecurityException If there has been a Card Registry constructed
	 * prior to this call.
	 */
	static CardRegistry makeCardRegistry() throws SecurityException {
		// A failed attempt does not change instance_count.
		if(instance_count == 0)
			return new CardRegistry();
		else throw new SecurityException();
	}
}
