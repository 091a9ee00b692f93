/*
 * Starts OPMain as a separate process with this JVM's java binary and class path, merging stderr
 * into stdout, so that its argument parsing, console output and exit codes are checked as its
 * users meet them.
 */
package visa.openplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Runs OPMain in a child JVM, as its users start it. */
public class OPMainTest {

	private static Process start(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "visa.openplatform.OPMain"));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static String output(Process process, int exitCode) throws Exception {
		// The output is read to its end before waiting, so a full pipe cannot stall the child.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(exitCode, process.waitFor());
		return output;
	}

	@Test
	public void options() throws Exception {
		assertEquals("OpenPlatform 2.0 - JavaCard 2.1", output(start("-v"), 0).trim());
		// A non-numeric port, or an option after the config file, prints the usage and exits with
		// 1.
		assertTrue(output(start("-p", "abc"), 1).contains("[-p port] [-v] [config-file]"));
		assertTrue(output(start("op.app", "-p", "9025"), 1).contains("[-p port] [-v] [config-file]"));
	}

	@Test
	public void answersAClientAndExitsWhenItCloses() throws Exception {
		int port = CardClient.freePort();
		Process process = start("-p", String.valueOf(port), "op.app");
		BufferedReader console = new BufferedReader(new InputStreamReader(process.getInputStream()));
		assertEquals("OpenPlatform 2.0 - JavaCard 2.1", console.readLine());
		// The second console line ends with the port; connect retries until the child listens on
		// it.
		assertTrue(console.readLine().endsWith(" " + port));
		Socket socket = CardClient.connect(port);
		new PrintWriter(socket.getOutputStream(), true).println("00A404000B43617264 4D616E61676572");
		assertEquals("9000", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		socket.close();
		// Closing the only client makes OPMain exit with 0.
		assertEquals(0, process.waitFor());
	}
}
