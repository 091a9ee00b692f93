/*
 * Reads the command-line options, then starts the OP dispatcher. "-p" or "-P" sets the port
 * (default 9025), "-v" or "-V" prints the version and exits, and a last argument that is neither
 * is read as the config file; anything else prints usage and exits with status 1.
 */
package visa.openplatform;

import com.sun.javacard.jcwde.Globals;
import com.sun.javacard.jcwde.MaskedApplets;
import com.sun.javacard.jcwde.SimAPDU;
import com.sun.javacard.jcwde.SimulationException;

import java.text.MessageFormat;

/**Main Class. Runs the OP Simulator.
 */
public class OPMain {
	/**Main Method for our OP Simulator
	 * @param arg
	 */
	public static void main(String arg[]) {
		int port = 9025;
		String ver = "OpenPlatform 2.0 - JavaCard 2.1";
		String errmsg = "";

		if (arg.length > 0)
			for ( int i = 0; i < arg.length; i++ )
				if (arg[i].equals("-P") || arg[i].equals("-p"))
					try {
						// The pre-increment takes the next argument as the port and makes the loop
						// skip it; a missing or non-numeric value exits with status 1.
						port = Integer.parseInt(arg[++i]);
					}
					catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						System.err.println(Globals._messages.getString("main.usage"));
						System.exit(1);
					}
				else if (arg[i].equals("-V") || arg[i].equals("-v")) {
					System.out.println(ver);
					System.exit(0);
				}
				else if (i+1 == arg.length)
					MaskedApplets.readConfigFile(arg[i]);
				else {
					System.err.println(Globals._messages.getString("main.usage"));
					System.exit(1);
				}

		System.out.println(ver);
		SimAPDU.port = port;
		System.out.println(MessageFormat.format(Globals._messages.getString("main.listening"), port));
		try {
			// A SimulationException exits with status 1; a normal return falls through to exit
			// status 0.
			OPDispatcher.main();
		} catch (SimulationException e) {
			System.err.println(Globals._messages.getString("Exception"));
			System.exit(1);
		}
		System.exit(0);    // stop if the dispatcher finished
	} // end main ()
}
