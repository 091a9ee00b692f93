/* Stand-in for the workstation simulator host, which no registry serves: it hands the applets on to jcardsim. See README.md. */
package com.sun.javacard.impl;

import com.sun.javacard.jcwde.MaskedApplets;

import javacard.framework.AID;

/** Lets the dispatcher choose the applet that a SELECT selects. */
public class PrivAccess {

	private static final PrivAccess thePrivAccess = new PrivAccess();

	/** The index of the masked applet chosen by the SELECT being handled, or -1 for none */
	public static byte selected = -1;

	public static PrivAccess getPrivAccess() {
		return thePrivAccess;
	}

	/** @return the AID of the masked applet at index */
	public AID getAID(byte index) {
		byte[] aid = MaskedApplets.getAID(index);
		return new AID(aid, (short) 0, (byte) aid.length);
	}

	/** Chooses the masked applet at index */
	public static void selectApplet(byte index) {
		selected = index;
	}

	/** Chooses no applet */
	public static void deselectOnly() {
		selected = -1;
	}

	/** @return 0x07 (installed and selectable) for a masked applet, 0 for an unknown AID */
	public static byte getAppState(AID aid) {
		byte[] bytes = new byte[16];
		byte length = aid.getBytes(bytes, (short) 0);
		return (byte) (AppTable.findApplet(bytes, (short) 0, length) == -1 ? 0 : 0x07);
	}
}
