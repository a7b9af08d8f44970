/*
 * Names the application a card search targets; only ESIGNATURE is defined.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

public enum Application {
	ESIGNATURE
}
