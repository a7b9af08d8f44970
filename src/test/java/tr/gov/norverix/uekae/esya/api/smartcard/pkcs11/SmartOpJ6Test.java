/*
 * Tests SmartOpJ6 against virtual readers: each inserted card is a VirtualCard process serving the
 * given ATR on that reader's port, and the test waits until the terminal sees it. The tests check
 * that an e-signature search gives PIV and a slot named after reader 1, and that an unlisted ATR
 * gives UNKNOWN with a null slot. They also check that reader names and listed cards follow reader
 * order, and that a search with no card throws SmartCardException. After each test the processes
 * are ended and their removal awaited.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.After;
import org.junit.Test;

import tr.gov.norverix.uekae.esya.api.common.util.bag.Pair;

public class SmartOpJ6Test {

	private static final String[] READERS = { "Virtual PCD 00 00", "Virtual PCD 00 01" };
	private static final String PIV_ATR = "3B888001504956204341524472";
	private static final String UNKNOWN_ATR = "3B02CAFE";

	private final SmartOpJ6 mSmartOp = new SmartOpJ6();
	/**
	 * Keyed by reader index in insertion order; JUnit builds a new instance for each test, so each
	 * test starts with an empty map.
	 */
	private final Map<Integer, Process> mCards = new LinkedHashMap<Integer, Process>();

	/* Puts a card stand-in into the reader of that index (vpcd port 35963 + index) and waits until it is seen */
	private void insertCard(int aReader, String aATR) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		mCards.put(aReader, new ProcessBuilder(java, "stubs/VirtualCard.java", String.valueOf(35963 + aReader), aATR)
				.inheritIO().start());
		// Waits up to 30000 ms; a false return fails the test before any search runs.
		assertTrue(terminal(aReader).waitForCardPresent(30000));
	}

	private static CardTerminal terminal(int aReader) throws Exception {
		return TerminalFactory.getDefault().terminals().getTerminal(READERS[aReader]);
	}

	@After
	public void removeCards() throws Exception {
		for (Map.Entry<Integer, Process> card : mCards.entrySet()) {
			card.getValue().destroy();
			card.getValue().waitFor();
			// Waiting for the card to be absent keeps one test's card from showing up in the next
			// test.
			terminal(card.getKey()).waitForCardAbsent(30000);
		}
	}

	@Test
	public void findESignatureCardGivesTheSlotOfItsReader() throws Exception {
		insertCard(1, PIV_ATR);
		Pair<Long, CardType> card = mSmartOp.findESignatureCard();
		assertEquals(CardType.PIV, card.getSecond());
		// PKCS#11 pads slotDescription with blanks, hence the trim before comparing with the
		// reader name.
		String description = new String(new SmartCard(CardType.PIV).getSlotInfo(card.getFirst()).slotDescription);
		assertEquals(READERS[1], description.trim());
	}

	@Test
	public void findCardInTerminalGivesUnknownWithNoSlotForAnUnlistedATR() throws Exception {
		insertCard(0, UNKNOWN_ATR);
		Pair<Long, CardType> card = mSmartOp.findCardInTerminalESignature(READERS[0]);
		assertEquals(CardType.UNKNOWN, card.getSecond());
		assertNull(card.getFirst());
	}

	@Test
	public void readerNamesAndCardListHoldEveryReaderInOrder() throws Exception {
		insertCard(0, UNKNOWN_ATR);
		insertCard(1, PIV_ATR);
		assertArrayEquals(READERS, mSmartOp.getReaderNames());
		List<Pair<Long, CardType>> cards = mSmartOp.listESignatureCards();
		assertEquals(2, cards.size());
		assertEquals(CardType.UNKNOWN, cards.get(0).getSecond());
		assertEquals(CardType.PIV, cards.get(1).getSecond());
	}

	@Test(expected = SmartCardException.class)
	public void findESignatureCardFailsWithNoCard() throws Exception {
		mSmartOp.findESignatureCard();
	}
}
