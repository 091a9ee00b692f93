/* Stand-in for the workstation simulator host, which no registry serves: it hands the applets on to jcardsim. See README.md. */
package com.sun.javacard.jcwde;

/** Thrown when the simulator host cannot start or run. */
public class SimulationException extends RuntimeException {

	public SimulationException(String message, Throwable cause) {
		super(message, cause);
	}
}
