/*
 * Card types pair a PKCS#11 library name with the ATR hex strings that identify them;
 * getCardTypeFromATR returns the first type listing an ATR, otherwise UNKNOWN.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import java.util.Arrays;

public enum CardType {
	PIV("opensc-pkcs11.so", "3B888001504956204341524472"),
	/**
	 * The single null fills the library name, so UNKNOWN has no library and an empty ATR array.
	 */
	UNKNOWN(null);

	private final String mLibName;
	private final String[] mATRs;

	CardType(String aLibName, String... aATRs) {
		mLibName = aLibName;
		mATRs = aATRs;
	}

	public String getLibName() {
		return mLibName;
	}

	public static CardType getCardTypeFromATR(String aATR, Application aApplication) {
		for (CardType type : values()) {
			if (Arrays.asList(type.mATRs).contains(aATR))
				return type;
		}
		return UNKNOWN;
	}
}
