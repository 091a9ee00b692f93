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
	 * @param channel The logical channel
	 *
	 * @see #openSecureChannel
	 * @see #verifyExternalAuthenticate
	 * @see #unwrap
	 *********/
	void closeSecureChannel(byte channel);

	/**
	 * Decrypts and verifys CVC for the key
	 *
	 * @param channel The logical channel
	 * @param apdu The APDU holding the key data
	 * @param offset The start offset of the key data
	 *
	 * @return If true, the cvc is successfully verified
	 *********************/
	boolean decryptVerifyKey(byte channel, APDU apdu, short offset);

	/***********************
	 * Starts the Secure Channel between the Off-CAD and the card.
	 *
	 * @return The number of the opened channel, used by the other methods
	 *******************/
	byte openSecureChannel(APDU apdu);

	/**********************
	 * This method is used to unwrap the APDU command
	 * so the APDU command is in clear.
	 *
	 * @param channel The logical channel
	 *******************/
	void unwrap(byte channel, APDU apdu);

	/*****************
	 * Verifies the EXTERNAL AUTHENTICATE command to establish the secure channel.
	 *
	 * @param channel The logical channel
	 * @param apdu contains the EXTERNAL AUTHENTICATE command.
	 *******************/
	void verifyExternalAuthenticate(byte channel, APDU apdu);
}
