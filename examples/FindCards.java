/*
 * For each reader name that SmartOpJ6 reports, prints the card type and slot found there, then
 * prints how many e-signature cards are listed and the card that findESignatureCard picks.
 */
import java.util.List;

import tr.gov.norverix.uekae.esya.api.common.util.bag.Pair;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartOpJ6;

public class FindCards {

	public static void main(String[] aArgs) throws Exception {
		SmartOpJ6 smartOp = new SmartOpJ6();
		for (String name : smartOp.getReaderNames()) {
			Pair<Long, CardType> card = smartOp.findCardInTerminalESignature(name);
			System.out.println(name + ": " + card.getSecond() + ", slot " + card.getFirst());
		}
		List<Pair<Long, CardType>> cards = smartOp.listESignatureCards();
		System.out.println(cards.size() + " cards");
		// The tests expect this to throw SmartCardException when no card is present, so main then
		// ends with that exception.
		Pair<Long, CardType> card = smartOp.findESignatureCard();
		System.out.println("found: " + card.getSecond() + ", slot " + card.getFirst());
	}
}
