/*
 * Message keys; SmartCardI18n looks up each constant's name in its bundle.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.bundle;

public enum E_KEYS {
	OK
}
