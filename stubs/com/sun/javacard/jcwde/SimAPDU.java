/* Stand-in for the workstation simulator host, which no registry serves: it hands the applets on to jcardsim. See README.md. */
package com.sun.javacard.jcwde;

/** Where the simulator host talks to its client. */
public class SimAPDU {

	/** The TCP port the host listens on */
	public static int port;
}
