/*
 * Formats smart card messages: the key's enum name selects a pattern from the SmartCardMessages
 * bundle, and MessageFormat fills in the arguments.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.bundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SmartCardI18n {

	private static final ResourceBundle mBundle = ResourceBundle.getBundle("tr.gov.norverix.uekae.esya.api.smartcard.bundle.SmartCardMessages");

	public static String getMsg(E_KEYS aKey, Object[] aArgs) {
		return MessageFormat.format(mBundle.getString(aKey.name()), aArgs);
	}
}
