package visa.openplatform;

import javacard.framework.APDU;
import javacard.framework.Shareable;

/***********************
   The ProviderSecurityDomain interface provides the methods that
   are used to implement the secure channel.

  **********/
public interface ProviderSecurityDomain extends Shareable{

	/***********************
	 * Terminates the Secure Communication between the Card and the Off-CAD.
	 *
	 * @param P1 Specifies the security levels of the subsequent APDU commands
	 *
	 * @see #openSecureChannel
	 * @see #verifyExternalAuthenticate
	 * @see #unwrap
	 *********/
	void closeSecureChannel(byte P1);

	/**
	 * Decrypts and verifys CVC for the key
	 *
	 * @param cLen The length of the key data
	 * @param apdu The APDU holding the key data
	 * @param offset The start offset of the key data
	 *
	 * @return If true, the cvc is successfully verified
	 *********************/
	boolean decryptVerifyKey(byte cLen, APDU apdu, short offset);

	/***********************
	 * Starts the Secure Channel between the Off-CAD and the card.
	 *
	 * @return The challenge from the SD and is used while EXTERNAL AUTHENTICATE
	 *******************/
	byte openSecureChannel(APDU apdu);

	/**********************
	 * This method is used to unwrap the APDU command
	 * so the APDU command is in clear.
	 *
	 * @param enc 1-Need to be decrypted, 0-cleartext
	 *******************/
	void unwrap(byte enc, APDU apdu);

	/*****************
	 * Verifies the EXTERNAL AUTHENTICATE command to establish the secure channel.
	 *
	 * @param P1 specifies the security levels of the subsequent APDU commands
	 * @param apdu contains the EXTERNAL AUTHENTICATE command.
	 *******************/
	void verifyExternalAuthenticate(byte P1, APDU apdu);
}
