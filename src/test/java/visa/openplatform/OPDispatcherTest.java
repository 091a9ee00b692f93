/*
 * Checks, on a card holding the Card Manager and TestApplet, that SELECT by name picks the applet,
 * and that the OPSystem services TestApplet calls act on the same PIN, security domain and
 * registry as the Card Manager.
 */
package visa.openplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static visa.openplatform.CardClient.send;

import org.junit.BeforeClass;
import org.junit.Test;

/** A card with the Card Manager and TestApplet, a user's applet that calls the OPSystem services. */
public class OPDispatcherTest {

	private static final String SELECT_CARD_MANAGER = "00A404000B43617264 4D616E61676572";

	private static final String SELECT_TEST_APPLET = "00A4040007 54657374417070";

	@BeforeClass
	public static void startTheCard() throws Exception {
		CardClient.start("src/test/resources/test.app");
	}

	@Test
	public void selectByName() throws Exception {
		assertEquals("9000", send(SELECT_TEST_APPLET));
		assertEquals("019000", send("8002000001 3B"));
		// The reply to a SELECT of an unknown AID is not checked; the applet selected before still
		// answers.
		send("00A4040005 0102030405");
		assertEquals("019000", send("8002000001 3B"));
		assertEquals("9000", send(SELECT_CARD_MANAGER));
		assertTrue(send("80CA9F7F00").startsWith("9F7F2A"));
		send("00A4040005 0102030405");
		assertTrue(send("80CA9F7F00").startsWith("9F7F2A"));
	}

	@Test
	public void cardContentState() throws Exception {
		send(SELECT_TEST_APPLET);
		// Setting TestApplet's own state to 0F leaves the card state at 01.
		assertEquals("0F9000", send("80010F00"));
		send(SELECT_CARD_MANAGER);
		assertEquals("9F7101019000", send("80CA9F7100"));
	}

	@Test
	public void atrHistoricalBytes() throws Exception {
		send(SELECT_TEST_APPLET);
		assertEquals("019000", send("800200000F 000102030405060708090A0B0C0D0E"));
		assertEquals("009000", send("8002000010 000102030405060708090A0B0C0D0E0F"));
	}

	@Test
	public void globalPin() throws Exception {
		send(SELECT_TEST_APPLET);
		assertEquals("01039000", send("8003000008 0000000000000000"));
		assertEquals("00029000", send("8003000004 31323334"));
		send(SELECT_CARD_MANAGER);
		// TestApplet's wrong PIN used up a try of the same global PIN, so the Card Manager reports
		// one left.
		assertEquals("63C1", send("8020000004 31323334"));
		assertEquals("9000", send("8020000008 0000000000000000"));
	}

	@Test
	public void secureChannel() throws Exception {
		send(SELECT_CARD_MANAGER);
		String answer = send("8050000008 0102030405060708");
		send(SELECT_TEST_APPLET);
		String applet = send("8004000008 0102030405060708");
		// The card challenge and cryptograms are random, so only the fixed first 12 bytes and the
		// length can match.
		assertEquals(answer.substring(0, 24), applet.substring(0, 24));
		assertEquals(answer.length(), applet.length());
	}
}
