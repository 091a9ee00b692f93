package visa.openplatform;

/** The Card Global Data Object
 * Card global data is persistent for an entire card session
 * and can be accessed regardless of the active context.
 */
final class CardGlobalData {

	/** Constant value for the Length of Production Life Cycle */
	public static final byte PRODUCTION_LIFECYCLE_LENGTH = 0x2a;

	/** Constant value for the Offset of Card Fabrication */
	public static final byte OFFSET_CARD_FABRICATION = 10;

	/** Constant value for the Offset of Module Fabrication */
	public static final byte OFFSET_MODULE_FABRICATION = 18;

	/** Constant value for the Offset of Card Manufacturer */
	public static final byte OFFSET_CARD_MANUFACTURER = 22;

	/** Constant value for the Offset of Pre-Personaliser */
	public static final byte OFFSET_PRE_PERSONALISER = 26;

	/** Constant value for the Offset of Personaliser */
	public static final byte OFFSET_PERSONALISER = 34;

	/** The production cycle of this Card Global Data object */
	private byte[] prod_cycle;


	/** Constructor of this Class
	 */
	CardGlobalData() {
		// Until a cycle is set, getProductionLifeCycle returns null.
		prod_cycle = null;
	}

	/** Constructor of this Class with Parameter
	 * @param prod_cycle The production life cycle for this card
	 */
	CardGlobalData(byte[] prod_cycle) {
		// The array is kept by reference. The OFFSET_ constants index into it, and each field
		// spans up to the next offset. For example, personaliser data runs from 34 to
		// PRODUCTION_LIFECYCLE_LENGTH, 42, which is 8 bytes.
		this.prod_cycle = prod_cycle;
	}

	/** @return the production life cycle of the Card
	 */
	byte[] getProductionLifeCycle() {
		// The returned array is this object's own array, so writes through it change the card
		// data.
		return prod_cycle;
	}

	/** Sets the production life cycle's value
	 * @param new_cycle The production life cycle's new value
	 */
	void setProductionLifeCycle(byte[] new_cycle) {
		prod_cycle = new_cycle;
	}
}
