/*
 * Finds smart cards through javax.smartcardio and maps each one to a card type and a PKCS#11 slot.
 * For each terminal with a card present, it connects, reads the ATR, turns it into uppercase hex
 * and passes that to a type lookup. A known type then triggers findSlot, which opens a SmartCard
 * for that type and matches slot descriptions against the terminal name. A failed slot search only
 * leaves the slot null, while other errors are wrapped in SmartCardException with a message from
 * the messages table. findCard may prompt the user to pick among several terminals.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.common.util.bag.Pair;
import tr.gov.norverix.uekae.esya.api.smartcard.bundle.E_KEYS;
import tr.gov.norverix.uekae.esya.api.smartcard.bundle.SmartCardI18n;

public class SmartOpJ6 extends SmartOpCommon {

	/**
	 * The entries are stored masked and unmasked once, at class load, by decode; other methods
	 * pick them by index.
	 */
	private static final String[] messages = { /*0*/
            decode(""), /*1*/
            decode(""), /*2*/
            decode(""), /*3*/
            decode(""), /*4*/
            decode(""), /*5*/
            decode(""), /*6*/
            decode(""), /*7*/
            decode("")};

	/* Removes the XOR masking from a stored message string */
	private static String decode(String encoded) {
		// Each char is XORed with a mask chosen by its position modulo 5, cycling 6, 5, 19, 36,
		// 67. A value of 65 at position 0 becomes 65 ^ 6 = 71, and position 5 reuses mask 6.
		// Because XOR is its own inverse, running the result through again restores the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 5;
					break;
				case 2:
					mask = 19;
					break;
				case 3:
					mask = 36;
					break;
				default:
					mask = 67;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// intern returns the pooled instance for equal text.
		return new String(chars).intern();
	}

	@Override
	public Pair<Long, CardType> findCard(Application aApplication) throws SmartCardException {

		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = listTerminals(factory, CardTerminals.State.CARD_PRESENT);

			int size = terminals.size();
			String name;
			CardTerminal terminal;
			// ask again until a terminal is chosen
			while (true) {
				// An empty list ends in an exception, even after a re-list, so the loop cannot
				// spin with no terminals.
				if (size == 0)
					throw new SmartCardException(messages[1]);
				else if (size == 1) {
					name = terminals.get(0).getName();
					terminal = terminals.get(0);
					break;
				}
				else {
					int index = chooseTerminal(terminals);
					// A result of -1 re-reads the card-present terminals and asks again; if the
					// new list has one terminal, it is taken without a prompt.
					if (index == -1) {
						terminals = listTerminals(factory, CardTerminals.State.CARD_PRESENT);
						size = terminals.size();
						continue;
					}
					name = terminals.get(index).getName();
					terminal = factory.terminals().getTerminal(name);
					break;
				}
			}

			// "*" lets the connection use any available protocol, and disconnect(false) leaves the
			// card unreset, since only the ATR is needed.
			Card card = terminal.connect("*");
			String strAtr = SmartOpJ6.toHex(card.getATR().getBytes());
			card.disconnect(false);
			CardType type = CardType.getCardTypeFromATR(strAtr, aApplication);
			
			// An unknown type skips the PKCS#11 slot search and returns a null slot.
			if (type == CardType.UNKNOWN)
				return new Pair<Long, CardType>(null, type);

			Long slotId = null;
			// Any failure in the slot search is swallowed, so a recognized card is still reported,
			// with a null slot.
			try {
				slotId = SmartOpJ6.findSlot(type, name);
			}
			catch (Exception x) {
				// slot stays unknown
			}

			return new Pair<Long, CardType>(slotId, type);

		}
		catch (SmartCardException e) {
			// Rethrown as is, so the no-terminal exception is not wrapped again by the generic
			// catch below.
			throw e;
		}
		catch (Exception e) {
			throw new SmartCardException(messages[0], e);
		}
	}

	@Override
	public List<Pair<Long, CardType>> listCards(Application aApplication) throws SmartCardException {

		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = listTerminals(factory, CardTerminals.State.CARD_PRESENT);

			if (terminals.size() == 0)
				throw new SmartCardException(messages[1]);

			// Holds one pair per card-present terminal, in list order; unknown cards add a pair
			// with a null slot.
			List<Pair<Long, CardType>> ret = new ArrayList<Pair<Long, CardType>>();

			for (CardTerminal terminal : terminals) {
				
				String name = terminal.getName();
				
				Card card = terminal.connect("*");
				String strAtr = SmartOpJ6.toHex(card.getATR().getBytes());
				card.disconnect(false);
				CardType type = SmartCard.findCardType(strAtr, aApplication);
				

				if (type == CardType.UNKNOWN) {
					ret.add(new Pair<Long, CardType>(null, type));
					continue;
				}

				Long slotId = null;
				try {
					slotId = SmartOpJ6.findSlot(type, name);
				}
				catch (Exception x) {
					// slot stays unknown
				}
				ret.add(new Pair<Long, CardType>(slotId, type));
			}
			return ret;

		}
		catch (Exception e) {
			// Every exception arrives here wrapped with messages[0], including the no-terminal
			// SmartCardException thrown above.
			throw new SmartCardException(messages[0], e);
		}
	}

	public Pair<Long, CardType> findESignatureCard() throws SmartCardException {
		return findCard(Application.ESIGNATURE);
	}

	public List<Pair<Long, CardType>> listESignatureCards() throws SmartCardException {
		return listCards(Application.ESIGNATURE);
	}

	/* Get a list of CardTerminals from the TerminalFactory */
	private List<CardTerminal> listTerminals(TerminalFactory factory, CardTerminals.State state)
			throws CardException {
		List<CardTerminal> list = new ArrayList<CardTerminal>();
		try {
			list = factory.terminals().list(state);
		}
		catch (CardException e) {
			// A CardException whose cause message contains messages[4] leaves the empty list as
			// the result; any other CardException propagates.
			if (!e.getCause().getMessage().contains(messages[4]))
				throw e;
		}
		return list;
	}

	private static int chooseTerminal(List<CardTerminal> terminals) {

		String[] items = new String[terminals.size()];

		for (int i = 0; i < items.length; i++)
			items[i] = terminals.get(i).getName();

		// The returned index refers to terminals, in the same order as items; findCard treats -1
		// as a request to list the terminals again.
		return secenekSor(null, null, items, messages[3], new String[] { SmartCardI18n.getMsg(E_KEYS.OK, null) });
	}

	private static Long findSlot(CardType aType, String aTerminalName) throws PKCS11Exception,
			IOException {

		SmartCard card = new SmartCard(aType);
		// Only slots with a token present are checked. The first slot whose trimmed description
		// appears in the terminal name is returned; if none matches, the result is null.
		long[] slots = card.getTokenPresentSlotList();
		
		for (long slot : slots) {				
			if (aTerminalName.contains(new String(card.getSlotInfo(slot).slotDescription).trim()))
				return slot;
		}

		return null;
	}

	private static String toHex(byte[] toBeConverted) {
		final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
				'D', 'E', 'F' };

		// Null input and empty input each return a fixed message entry instead of hex.
		if (toBeConverted == null)
			return messages[6];

		if (toBeConverted.length == 0)
			return messages[7];

		byte[] tmp = new byte[toBeConverted.length * 2];
		int index = 0;

		for (byte b : toBeConverted) {
			// Masking with 0xFF makes negative bytes non-negative. For example, 0x3B gives 59, so
			// digits[3] and digits[11] produce "3B", and -1 gives "FF".
			int v = b & 0xFF;
			tmp[index++] = (byte) digits[ v >> 4 ];
			tmp[index++] = (byte) digits[ v & 0xF ];
		}

		return new String(tmp);
	}

	@Override
	public String[] getReaderNames() throws SmartCardException {

		try {
			// Only terminals with a card present are named; if there are none, the result is an
			// empty array, not an exception.
			List<CardTerminal> terminals = listTerminals(TerminalFactory.getDefault(), CardTerminals.State.CARD_PRESENT);
			String[] res = new String[terminals.size()];
			for (int i = 0; i < res.length; i++) {
				res[i] = terminals.get(i).getName();
			}

			return res;
		}
		catch (CardException e) {
			throw new SmartCardException(messages[2], e);
		}
	}

	@Override
	public Pair<Long, CardType> findCardInTerminal(String aTerminalName, Application aApplication) throws SmartCardException {

		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			// Looks up the named terminal directly, with no prompt; any failure in this method is
			// wrapped with messages[5].
			CardTerminal terminal = factory.terminals().getTerminal(aTerminalName);
			Card card = terminal.connect("*");
			String strAtr = SmartOpJ6.toHex(card.getATR().getBytes());
			card.disconnect(false);
			CardType type = CardType.getCardTypeFromATR(strAtr, aApplication);

			Long slotId = null;
			try {
				// An unknown type skips findSlot but still reaches the same return, with a null
				// slot.
				if (type != CardType.UNKNOWN)
					slotId = SmartOpJ6.findSlot(type, aTerminalName);
			}
			catch (Exception x) {}

			return new Pair<Long, CardType>(slotId, type);

		}
		catch (Exception e) {
			throw new SmartCardException(messages[5], e);
		}
	}

	@Override
	public Pair<Long, CardType> findCardInTerminalESignature(String aTerminalName) throws SmartCardException {
		return findCardInTerminal(aTerminalName, Application.ESIGNATURE);
	}

}
