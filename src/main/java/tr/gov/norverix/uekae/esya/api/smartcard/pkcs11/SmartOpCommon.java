/*
 * Base for smart card operations: subclasses find one card, list cards, name readers, and find the
 * card in a given terminal, each card reported as a slot id and CardType pair. secenekSor shows a
 * modal dialog holding a combo box of items and returns the chosen index.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import java.awt.Component;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import tr.gov.norverix.uekae.esya.api.common.util.bag.Pair;

public abstract class SmartOpCommon {

	public abstract Pair<Long, CardType> findCard(Application aApplication) throws SmartCardException;

	public abstract List<Pair<Long, CardType>> listCards(Application aApplication) throws SmartCardException;

	public abstract String[] getReaderNames() throws SmartCardException;

	public abstract Pair<Long, CardType> findCardInTerminal(String aTerminalName, Application aApplication) throws SmartCardException;

	public abstract Pair<Long, CardType> findCardInTerminalESignature(String aTerminalName) throws SmartCardException;

	/* Asks the user to pick one of the items in a modal dialog; -1 when it is closed without a choice */
	protected static int secenekSor(Component aParent, String aTitle, String[] aItems, String aMessage, String[] aOptions) {
		JComboBox<String> combo = new JComboBox<String>(aItems);
		// aOptions needs at least one entry, since its first entry is the default button.
		int option = JOptionPane.showOptionDialog(aParent, new Object[] { aMessage, combo }, aTitle,
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, aOptions, aOptions[0]);
		if (option == JOptionPane.CLOSED_OPTION)
			return -1;
		// Any button returns the combo's selection, so the caller does not learn which option was
		// pressed; with no items the index is also -1.
		return combo.getSelectedIndex();
	}
}
