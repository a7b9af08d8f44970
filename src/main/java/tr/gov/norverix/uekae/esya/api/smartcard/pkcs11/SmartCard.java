/*
 * Wraps one PKCS#11 library, loaded from the card type's library name, to list the slots holding a
 * token and read slot information; findCardType only passes ATR matching on to CardType.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class SmartCard {

	private final PKCS11 mPKCS11;

	public SmartCard(CardType aCardType) throws PKCS11Exception, IOException {
		// C_GetFunctionList is the entry point that PKCS#11 libraries export, and it is looked up
		// in that library.
		mPKCS11 = PKCS11.getInstance(aCardType.getLibName(), "C_GetFunctionList", null, false);
	}

	public long[] getTokenPresentSlotList() throws PKCS11Exception {
		// true limits the list to slots where a token is present.
		return mPKCS11.C_GetSlotList(true);
	}

	public CK_SLOT_INFO getSlotInfo(long aSlotId) throws PKCS11Exception {
		return mPKCS11.C_GetSlotInfo(aSlotId);
	}

	public static CardType findCardType(String aATR, Application aApplication) {
		return CardType.getCardTypeFromATR(aATR, aApplication);
	}
}
