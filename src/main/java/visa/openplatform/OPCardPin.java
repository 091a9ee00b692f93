package visa.openplatform;

import javacard.framework.PIN;
import javacard.framework.PINException;
import javacard.framework.Util;

public class OPCardPin implements PIN {
	private byte try_limit;
	private byte max_card_pin_size;
	private byte[] card_pin;
	private byte pin_size;
	private byte try_cntr;
	private boolean validated_pin;
	
	public OPCardPin(byte limit, byte maxsize) throws PINException {
		// The new array is all zeros and pin_size equals maxsize. The PIN therefore starts as
		// maxsize zero bytes, and check accepts that value.
		card_pin = new byte[maxsize];
		pin_size = maxsize;
		max_card_pin_size = maxsize;
		try_limit = limit;
		try_cntr = limit;
		validated_pin = true;
		//Validated as zeros right after the instantiation
	}
	
	
	/**
	 * 
	 * @param tobe_checked_pin
	 * @param offset
	 * @param length
	 * @return True if pins match
	 */
	public boolean check(byte[] tobe_checked_pin, short offset, byte length) {
		// Bytes are compared only while tries remain and the length equals the current PIN size.
		if(try_cntr > 0 && length == pin_size && Util.arrayCompare(tobe_checked_pin, offset, card_pin, (short)0, length) == 0) {
			// A correct PIN restores the full try limit.
			try_cntr = try_limit;
			validated_pin = true;
			return true;
		}
		// Every failure clears validation and uses up a try, including a wrong length, while any
		// are left.
		validated_pin = false;
		if (try_cntr > 0)
			try_cntr--;
		return false;
	}

	/**
	 * After a set number of invalid tries, the pin is blocked.
	 * @return the remaining tries allowed for that pin
	 */
	public byte getTriesRemaining() {
		return try_cntr;
	}

	/** If pin is validated
	 * @return true
	 */
	public boolean isValidated() {
		return validated_pin;
	}

	/** If the pin is validated, clears that and resets the try_cntr to try_limit
	 */
	public void reset() {
		if (validated_pin) {
			validated_pin = false;
			try_cntr = try_limit;
		}
	}

	/**
	 * Sets the try_counter to another value (less than try_limit)
	 * @param amount The amount of tries left.
	 */
	public void setTriesLeft(byte amount) {
		// The amount is not checked against try_limit.
		try_cntr = amount;
		
	}

	/**Sets the try limit's value
	 * @param limit The new try limit's value
	 */
	public void setTryLimit(byte limit) {
		try_limit = limit;
	}

	
	/**Changes the OP Card pin.
	 * @param pin The new OP Card Pin.
	 * @param offset The offset to the starting point of the input array.
	 * @param length The new length of the OP Card Pin
	 * @throws PINException If the length given is greater than the max allowable size.
	 */
	public void update(byte[] pin, short offset, byte length)
		throws PINException {
			if(length > max_card_pin_size)
				PINException.throwIt(PINException.ILLEGAL_VALUE);
			// Only the upper bound is checked. length bytes are copied from offset into the start
			// of card_pin.
			Util.arrayCopy(pin, offset, card_pin, (short)0, (short)length);
			pin_size = length;
			// A new PIN restores the full try count and counts as validated.
			try_cntr = try_limit;
			validated_pin = true;
		}

}
