/* Stand-in for the workstation simulator host, which no registry serves: it hands the applets on to jcardsim. See README.md. */
package javacard.framework;

import com.licel.jcardsim.base.ApduCase;
import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.base.SimulatorRuntime;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.jcwde.MaskedApplets;
import com.sun.javacard.jcwde.SimAPDU;
import com.sun.javacard.jcwde.SimulationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;

/** Runs the masked applets in jcardsim and answers the command APDUs of one TCP client. */
public class JCWDEDispatcher {

	/** The dispatcher that chooses the applet of a SELECT by name */
	public static JCWDEDispatcher theDispatcher;

	private static Card card;

	protected JCWDEDispatcher() {
	}

	/** Chooses the applet for a SELECT by name through PrivAccess.selectApplet. */
	protected void selectAPDU(APDU apdu) {
	}

	/** Lets the applet receive the command again. */
	protected void undoReceive() {
		card.receiveAgain();
	}

	/** Installs the masked applets, then answers each line of hex from the client with the response
	 * data and status word in hex, until the client closes.
	 */
	public static void main() {
		// jcardsim's RandomData starts from a fixed seed unless it is told to seed itself securely
		System.setProperty("com.licel.jcardsim.randomdata.secure", "1");
		card = new Card();
		Simulator simulator = new Simulator(card);
		try {
			for (int i = 0; i < MaskedApplets.aids.size(); i++) {
				byte[] aid = MaskedApplets.aids.get(i);
				simulator.installApplet(new AID(aid, (short) 0, (byte) aid.length),
						Class.forName(MaskedApplets.applets.get(i)).asSubclass(Applet.class));
			}
		} catch (ClassNotFoundException e) {
			throw new SimulationException("no applet class " + e.getMessage(), e);
		}
		HexFormat hex = HexFormat.of().withUpperCase();
		try (ServerSocket server = new ServerSocket(SimAPDU.port); Socket client = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
			for (String line; (line = in.readLine()) != null;) {
				line = line.replaceAll("\\s", "");
				if (!line.isEmpty())
					out.println(hex.formatHex(simulator.transmitCommand(hex.parseHex(line))));
			}
		} catch (IOException e) {
			throw new SimulationException(e.getMessage(), e);
		}
	}

	/** The jcardsim card, whose SELECT by name goes to theDispatcher. */
	private static class Card extends SimulatorRuntime {

		private byte[] command;

		protected AID findAppletForSelectApdu(byte[] selectApdu, ApduCase apduCase) {
			command = selectApdu;
			receiveAgain();
			PrivAccess.deselectOnly();
			theDispatcher.selectAPDU(shortAPDU);
			return PrivAccess.selected == -1 ? null : PrivAccess.getPrivAccess().getAID(PrivAccess.selected);
		}

		private void receiveAgain() {
			resetAPDU(shortAPDU, ApduCase.getCase(command), command);
		}
	}
}
