/* Stand-in for the workstation simulator host, which no registry serves: it hands the applets on to jcardsim. See README.md. */
package com.sun.javacard.jcwde;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The applets masked into the card, as the config file lists them. */
public class MaskedApplets {

	/** The class name of each applet */
	public static final List<String> applets = new ArrayList<>();

	/** The AID of each applet */
	public static final List<byte[]> aids = new ArrayList<>();

	/** Reads one applet a line: its class name, then its AID as colon-separated bytes (0x43:0x61:...).
	 * Blank lines and lines starting with // are skipped.
	 */
	public static void readConfigFile(String fileName) {
		try {
			for (String line : Files.readAllLines(Paths.get(fileName))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("//"))
					continue;
				String[] fields = line.split("\\s+");
				String[] bytes = fields[1].split(":");
				byte[] aid = new byte[bytes.length];
				for (int i = 0; i < aid.length; i++)
					aid[i] = Integer.decode(bytes[i]).byteValue();
				applets.add(fields[0]);
				aids.add(aid);
			}
		} catch (IOException e) {
			throw new SimulationException("cannot read " + fileName, e);
		}
	}

	/** @return the AID bytes of the applet at index */
	public static byte[] getAID(byte index) {
		if (index >= aids.size())
			throw new SimulationException("no masked applet " + index, null);
		return aids.get(index);
	}
}
