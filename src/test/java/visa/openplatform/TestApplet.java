/*
 * Instructions 1 to 4 each call one OPSystem service and send the result from the buffer's start:
 * the content state set and read back, a 1 or 0 flag for the historical bytes or the PIN check
 * (plus tries left), or the secure channel answer.
 */
package visa.openplatform;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

/** A user's applet: its commands call the OPSystem services meant for applets. */
public class TestApplet extends Applet {

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new TestApplet().register();
	}

	public void process(APDU apdu) {
		byte[] buffer = apdu.getBuffer();
		if (selectingApplet())
			return;
		short length = 1;
		switch (buffer[ISO7816.OFFSET_INS]) {
		case 1:
			OPSystem.setCardContentState(buffer[ISO7816.OFFSET_P1]);
			buffer[0] = OPSystem.getCardContentState();
			break;
		case 2:
			buffer[0] = (byte) (OPSystem.setATRHistBytes(buffer, ISO7816.OFFSET_CDATA, buffer[ISO7816.OFFSET_LC]) ? 1 : 0);
			break;
		case 3:
			buffer[0] = (byte) (OPSystem.verifyPin(apdu, ISO7816.OFFSET_LC) ? 1 : 0);
			buffer[1] = OPSystem.getTriesRemaining();
			length = 2;
			break;
		case 4:
			OPSystem.getSecurityDomain().openSecureChannel(apdu);
			// Sends from the same offsets as the Card Manager's INITIALIZE UPDATE, then returns to
			// skip the final send.
			apdu.setOutgoingAndSend((short) 5, buffer[4]);
			return;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		apdu.setOutgoingAndSend((short) 0, length);
	}
}
