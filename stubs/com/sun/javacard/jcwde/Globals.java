/* Stand-in for the workstation simulator host, which no registry serves: it hands the applets on to jcardsim. See README.md. */
package com.sun.javacard.jcwde;

import java.util.ResourceBundle;

/** The host's messages. */
public class Globals {

	/** The texts of messages.properties, by key */
	public static final ResourceBundle _messages = ResourceBundle.getBundle("com.sun.javacard.jcwde.messages");
}
