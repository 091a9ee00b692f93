package visa.openplatform;

import com.sun.javacard.impl.AppTable;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.jcwde.MaskedApplets;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.JCWDEDispatcher;
import javacard.framework.Util;

/**
 * Dispatcher Class that checks if a selection to apdu was made.
 * Then >>SELECTS<< the Applet. Otherwise, do nothing.
 */
public final class OPDispatcher extends JCWDEDispatcher {

	/** The buffer for the MANAGER APP AID */
	private static byte[] theManagerApp = null;

	/** The Index of the MANAGER APP */
	private static byte theManagerAppIndex = (byte)-1;

	/** The APDU Buffer */
	private static byte theAPDUBuffer[];

	/** Constructor for the Dispatcher Class
	 */
	OPDispatcher() {
	}

	
	/** Takes the first masked applet as the manager applet.
	 */
	private static void findManagerApplet() {
		//the first applet in the list is the theManagerApp
		theManagerAppIndex = (byte)0;
		// Index 0 is the first applet in the masked list.
		theManagerApp = MaskedApplets.getAID(theManagerAppIndex);

	}


	/** Executes the main method of the Dispatcher Object
	 */
	public static void main() {
		if (JCWDEDispatcher.theDispatcher == null)
			JCWDEDispatcher.theDispatcher = new OPDispatcher();
		findManagerApplet();
		JCWDEDispatcher.main();
	}
	
	
	/** Handles a SELECT by name command and selects the matching applet.
	 * @param theAPDU
	 */
	protected void selectAPDU(APDU theAPDU) {

		byte i;
		PrivAccess thePrivAccess = PrivAccess.getPrivAccess();
		
		theAPDUBuffer = theAPDU.getBuffer();

		// P1 == 4: select by name
		if (theAPDUBuffer[ISO7816.OFFSET_P1] == 4) {
			// The first test allows only P2 bits 0x0c. The second allows only the two low bits.
			if ((theAPDUBuffer[ISO7816.OFFSET_P2] & 0xf3) == 0
					|| (theAPDUBuffer[ISO7816.OFFSET_P2] & 0xfc) == 0) {
				// setIncomingAndReceive returns a short, which is cast to byte so it can be
				// compared with the Lc byte.
				byte len = (byte) theAPDU.setIncomingAndReceive();
				if (len == theAPDUBuffer[ISO7816.OFFSET_LC]){
					// A select of the manager applet's AID goes to the manager applet. Any other AID
					// is looked up in the AppTable from data offset 5.
					if (len == theManagerApp.length && Util.arrayCompare(theAPDUBuffer, ISO7816.OFFSET_CDATA,
							theManagerApp, (short) 0, len) == 0)
						PrivAccess.selectApplet(theManagerAppIndex);
					else if ((i = AppTable.findApplet(theAPDUBuffer, ISO7816.OFFSET_CDATA,
						len)) != -1){
						// The threshold 4 lies between OPSystem.APPLET_INSTALLED (3) and
						// APPLET_SELECTABLE (7).
						if (PrivAccess.getAppState(thePrivAccess.getAID(i)) >= 4)
							PrivAccess.selectApplet(i);
						else{ 
							//deselect the app
							PrivAccess.deselectOnly();
							NativeMethods.setSelectedContext((byte)(0));
						}
					}
				}
				// This runs for every by-name select that passes the P2 test, whether or not Lc
				// matched.
				undoReceive();
			}
		}
	}
}
