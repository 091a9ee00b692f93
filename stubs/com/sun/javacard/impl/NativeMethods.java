/* Stand-in for the workstation simulator host, which no registry serves: it hands the applets on to jcardsim. See README.md. */
package com.sun.javacard.impl;

/** The host's selected context. */
public class NativeMethods {

	/** The context set last */
	public static byte selectedContext;

	public static void setSelectedContext(byte context) {
		selectedContext = context;
	}
}
