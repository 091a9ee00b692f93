/*
 * Sends the Card Manager of op.app command APDUs in hex through CardClient and checks each reply's
 * data and status word. The card is started once for the whole class, so a PIN, key set, CPLC
 * field or card state changed by one test stays changed for the tests run after it.
 */
package visa.openplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static visa.openplatform.CardClient.send;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Card Manager of op.app, through the running card. */
public class CardManagerTest {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/** Each key of the initial key set */
	private static final String KEY = "404142434445464748494A4B4C4D4E4F";

	@BeforeClass
	public static void selectTheCardManager() throws Exception {
		CardClient.start("op.app");
		assertEquals("9000", send("00A404000B43617264 4D616E61676572"));
	}

	@Test
	public void secureChannelAndKeys() throws Exception {
		assertEquals("6985", send("8082000010 000102030405060708090A0B0C0D0E0F"));
		// INITIALIZE UPDATE needs an 8-byte host challenge (6700 for 7), P2 00 (6A86 for 04) and a
		// known key set version in P1 (6A88 for 05).
		assertEquals("6700", send("8050000007 01020304050607"));
		assertEquals("6A86", send("8050000408 0102030405060708"));
		assertEquals("6A88", send("8050050008 0102030405060708"));
		String host = "0102030405060708";
		String first = send("8050000008" + host);
		String answer = send("8050000008" + host);
		// The first 12 reply bytes are fixed and end in 0101; bytes 12 to 19 (hex chars 24 to 40)
		// hold the card challenge, then the card cryptogram and 9000.
		assertEquals("6572" + "0000000000000000" + "0101", answer.substring(0, 24));
		String card = answer.substring(24, 40);
		assertNotEquals(first.substring(24, 40), card);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(KEY + KEY.substring(0, 16)), "DESede"));
		// The session key is the block of card challenge bytes 4..7, host bytes 0..3, card bytes
		// 0..3 and host bytes 4..7, encrypted in ECB under the static key.
		String sessionKey = HEX.formatHex(cipher.doFinal(HEX.parseHex(card.substring(8) + host.substring(0, 8)
				+ card.substring(0, 8) + host.substring(8))));
		assertEquals(mac(sessionKey, host + card) + "9000", answer.substring(40));
		assertEquals("6300", send("8482000010 000102030405060708090A0B0C0D0E0F"));
		// The host cryptogram MACs card then host challenge, the reverse of the card cryptogram,
		// and eight zero bytes follow it.
		assertEquals("9000", send("8482000010" + mac(sessionKey, card + host) + "0000000000000000"));
		assertEquals("6700", send("848200000F 000102030405060708090A0B0C0D0E"));
		String putKey = "0117 02 81 10 000102030405060708090A0B0C0D0E0F 03 000000";
		assertEquals("02DDADA19000", send("80D800" + putKey));
		assertEquals("6A80", send("80D800" + putKey));
		assertEquals("6A88", send("80D805" + putKey));
		// After PUT KEY, a new INITIALIZE UPDATE shows 0201 in bytes 10 and 11 instead of 0101.
		assertEquals("0201", send("8050000008 0102030405060708").substring(20, 24));
	}

	/** @return the MAC of the data with the triple DES key: the last block of its CBC from a zero ICV,
	 * padded with 80 00 .. */
	private static String mac(String key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(key + key.substring(0, 16)), "DESede"),
				new IvParameterSpec(new byte[8]));
		// The padding always adds one whole block, so with 16 data bytes the input is 24 bytes (48
		// hex chars) and chars 32 on are its last block, the MAC.
		return HEX.formatHex(cipher.doFinal(HEX.parseHex(data + "8000000000000000"))).substring(32);
	}

	@Test
	public void productionLifeCycleData() throws Exception {
		assertEquals("9000", send("80DA9F7F2A 00000000000000000000 0A0B0C0D0E0F101112131415161718191A1B1C1D1E1F20212223242526272829"));
		// Each GET DATA answers tag, length and value: 9F6A holds CPLC bytes 10 to 17, 9F69 18 to
		// 21, 9F68 22 to 25, 9F67 26 to 33, 9F66 34 to 41.
		assertEquals("9F6A080A0B0C0D0E0F10119000", send("80CA9F6A00"));
		assertEquals("9F6904121314159000", send("80CA9F6900"));
		assertEquals("9F6804161718199000", send("80CA9F6800"));
		assertEquals("9F67081A1B1C1D1E1F20219000", send("80CA9F6700"));
		assertEquals("9F660822232425262728299000", send("80CA9F6600"));
		assertEquals("9000", send("80DA9F6608 1122334455667788"));
		assertEquals("9F660811223344556677889000", send("80CA9F6600"));
		assertEquals("9F7F2A00000000000000000000", send("80CA9F7F00").substring(0, 26));
		// The length must match the field exactly, and 9F71 and 0000 are not CPLC tags, so both
		// give 6A88.
		assertEquals("6700", send("80DA9F6607 11223344556677"));
		assertEquals("6A88", send("80DA9F7101 00"));
		assertEquals("6A88", send("80CA000000"));
	}

	@Test
	public void pinBlocksAndPinChangeRestoresIt() throws Exception {
		// The initial PIN is eight zero bytes; each wrong VERIFY answers 63C0 plus the tries left.
		assertEquals("9000", send("8020000008 0000000000000000"));
		assertEquals("63C2", send("8020000004 31323334"));
		assertEquals("63C1", send("8020000004 31323334"));
		assertEquals("63C0", send("8020000004 31323334"));
		assertEquals("63C0", send("8020000008 0000000000000000"));
		// 9 bytes exceed the PIN's 8 and give 6A80; a valid change unblocks the PIN.
		assertEquals("6A80", send("8024000009 313233343536373839"));
		assertEquals("9000", send("8024000004 31323334"));
		assertEquals("9000", send("8020000004 31323334"));
	}

	@Test
	public void cardStatus() throws Exception {
		// The card starts in state 01; SET STATUS needs P1 80 and P2 7F (lock) or FF (terminate).
		assertEquals("9F7101019000", send("80CA9F7100"));
		assertEquals("6A80", send("80F08001"));
		assertEquals("6A86", send("80F0407F"));
		assertEquals("9000", send("80F0807F"));
		assertEquals("9F71017F9000", send("80CA9F7100"));
		assertEquals("9000", send("80F080FF"));
		assertEquals("6985", send("80F0807F"));
		assertEquals("6985", send("80F080FF"));
		assertEquals("9F7101FF9000", send("80CA9F7100"));
	}

	@Test
	public void unknownInstruction() throws Exception {
		assertEquals("6D00", send("80AA000000"));
	}
}
