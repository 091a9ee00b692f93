package visa.openplatform;

import com.sun.javacard.jcwde.MaskedApplets;
import com.sun.javacard.jcwde.SimAPDU;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts the card of a config file through OPDispatcher.main() and sends it APDUs over a socket. */
class CardClient {

	/**
	 * One connection is shared by all tests of a class; the dispatcher serves a single client.
	 */
	private static BufferedReader in;

	private static PrintWriter out;

	static void start(String config) throws Exception {
		MaskedApplets.readConfigFile(config);
		// The port is freed again before the card binds it.
		SimAPDU.port = freePort();
		Thread card = new Thread(OPDispatcher::main);
		// Daemon, so the JVM can end while the card still waits on its socket.
		card.setDaemon(true);
		card.start();
		Socket socket = connect(SimAPDU.port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new PrintWriter(socket.getOutputStream(), true);
	}

	static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** @return a socket to the card on port, once it listens */
	static Socket connect(int port) throws Exception {
		// The card thread may not listen yet: up to 100 retries 50 ms apart, about 5 s.
		for (int tries = 0; ; tries++)
			try {
				return new Socket("localhost", port);
			} catch (ConnectException e) {
				if (tries == 100)
					throw e;
				Thread.sleep(50);
			}
	}

	/** @return the card's answer to the command, in hex */
	static String send(String command) throws Exception {
		out.println(command);
		return in.readLine();
	}
}
