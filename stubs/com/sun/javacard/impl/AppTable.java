/* Stand-in for the workstation simulator host, which no registry serves: it hands the applets on to jcardsim. See README.md. */
package com.sun.javacard.impl;

import com.sun.javacard.jcwde.MaskedApplets;

import java.util.Arrays;

/** Finds the masked applets by AID. */
public class AppTable {

	/** @return the index of the masked applet whose AID is the length bytes at offset, or -1 */
	public static byte findApplet(byte[] buffer, short offset, byte length) {
		for (byte i = 0; i < MaskedApplets.aids.size(); i++) {
			byte[] aid = MaskedApplets.aids.get(i);
			if (aid.length == length && Arrays.equals(buffer, offset, offset + length, aid, 0, length))
				return i;
		}
		return -1;
	}
}
