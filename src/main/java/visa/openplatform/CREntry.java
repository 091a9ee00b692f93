package visa.openplatform;

import javacard.framework.AID;

/**
 * The Card Registry Entry Class.
 * The values contained in this object are as follows:
 *   <table><tr><td>AID                            </td><td>Applet or Package ID</td></tr>
 *          <tr><td>version                        </td><td>Package Version Number</td></tr>
 *          <tr><td>state                          </td><td>Applet's Current Life Cycle State</td></tr>
 *          <tr><td>properties                     </td><td>Applet's Privilege bits</td></tr>
 *          <tr><td>max_memory                     </td><td>Max Volatile Memory allocated</td></tr>
 *          <tr><td>security_domain                </td><td>Applet's Associated Security Domain</td></tr>
 *          <tr><td>retry_count                    </td><td>Applet's Invalid PIN Entry Tries</td></tr>
 *          <tr><td>link_references                </td><td>Applet's Reference Count</td></tr>
 *   </table>
 */
class CREntry {

	/** The AID of the Applet or Package */
	private AID theAID;

	/** The version number of CREntry */
	private byte version;

	/** The current life cycle state of the applet */
	private byte state;

	/** The current maximum volatile memory allowed to be used */
	private byte max_memory;

	/** The current access privileges of the applet */
	private byte properties;

	/** The security domain associated with the applet */
	private AID security_domain;

	/** The security domain's allowed number of retries */
	private byte retry_count;

	/** The total number of references to the applet's classes */
	private short link_references;

	/**Constructor of this Class
	 */
	CREntry() {

		// Every field starts at zero or null. A state of 0 matches
		// OPSystem.APPLET_LOGICALLY_DELETED and PACKAGE_LOGICALLY_DELETED.
		theAID = null;
		security_domain = null;
		version = 0;
		state = 0;
		max_memory = 0;
		properties = 0;
		retry_count = 0;
		link_references = 0;

	}

	/**Constructor for this Class with parameters.
	 * @param theAID The AID object of the Applet or Package.
	 * @param version The verion number of CREntry
	 * @param state The current life cycle state of the applet
	 * @param properties The current access privileges of the applet
	 * @param max_memory The current maximum volatile memory allowed to be used
	 * @param security_domain The security domain associated with the applet
	 * @param retry_count The security domain's allowed number of retries
	 * @param link_references The total number of references to the applet's classes
	 */
	CREntry(AID theAID, byte version, byte state, byte properties, byte max_memory, AID security_domain, byte retry_count, short link_references) {

		// The AID objects are stored as references, not copied, so later changes to those AIDs
		// show through this entry.
		this.theAID = theAID;
		this.security_domain = security_domain;
		this.version = version;
		this.state = state;
		this.max_memory = max_memory;
		this.properties = properties;
		this.retry_count = retry_count;
		this.link_references = link_references;

	}

	/**
	 * Compares this CREntry object to the given CREntry object
	 * for equality.
	 * @param cre The CREntry Object to be compared for equality
	 * @return true if the CREntry objects are equal, false otherwise.
	 */
	public boolean equals(CREntry cre) {

		// This also catches the case where both entries are the same object, before any field is
		// read.
		if(this == cre)
			return true;

		// AIDs are compared with ==, so two entries with equal but distinct AID objects are
		// unequal. A null cre throws NullPointerException here. This overloads rather than
		// overrides Object.equals(Object), so it runs only when the argument's static type is
		// CREntry.
		return theAID == cre.theAID && version == cre.version && state == cre.state
					&& max_memory == cre.max_memory && properties == cre.properties
					&& security_domain == cre.security_domain && retry_count == cre.retry_count
					&& link_references == cre.link_references;

	}

	/**
	 * @return the AID Object of this CREntry object.
	 */
	AID getAID() {
		return theAID;
	}

	/**
	 * @return the Link Reference of this CREntry object.
	 */
	short getLinkReferences() {
		// This is a short, unlike the byte fields, so the count can pass 127.
		return link_references;
	}

	/**
	 * @return the Maximum Memory of this CREntry object.
	 */
	byte getMaxMemory() {
		return max_memory;
	}

	/**
	 * @return the Properties of this CREntry object.
	 */
	byte getProperties() {
		return properties;
	}

	/**
	 * @return the retry count of this CREntry object.
	 */
	byte getRetryCount() {
		return retry_count;
	}

	/**
	 * @return the Security domain of this CREntry object.
	 */
	AID getSecurityDomain() {
		return security_domain;
	}

	/**
	 * @return the State of this CREntry object.
	 */
	byte getState() {
		// States such as OPSystem.APPLET_LOCKED (byte) 0xff read back as negative Java bytes, so
		// signed comparisons put them below every positive state.
		return state;
	}

	/**
	 * @return the Version Number of this CREntry object.
	 */
	byte getVersion() {
		return version;
	}

	/**Sets the value of this applet's AID
	 * @param aid The AID Object of this CREntry object
	 */
	void setAID(AID aid) {
		// CardRegistry finds entries through getAID().equals(...). Changing the AID of a
		// registered entry changes which lookups find it, and a null AID makes those lookups throw
		// NullPointerException.
		theAID = aid;
	}

	/**Sets the value to keep track of total number of references to this applet's classes
	 * @param link_references The total references to this applet's classes.
	 */
	void setLinkReferences(short link_references) {
		this.link_references = link_references;
	}

	/**Sets the value of this applet's Maximum Memory allowed
	 * @param max_memory The new maximum memory value for this Applet
	 */
	void setMaxMemory(byte max_memory) {
		this.max_memory = max_memory;
	}

	/** Sets the value that keeps track of this applet's properties
	 * @param properties The new properties of this applet
	 */
	void setProperties(byte properties) {
		this.properties = properties;
	}

	/** Sets the value of this applet's retry count
	 * @param retry_count The new retry count value of this applet's Security Domain
	 */
	void setRetryCount(byte retry_count) {
		this.retry_count = retry_count;
	}

	/** Sets the value of this applet's Security Domain
	 * @param secdomain The new Security Domain of this applet.
	 */
	void setSecurityDomain(AID secdomain) {
		security_domain = secdomain;
	}

	/** Sets the value to keep track of this applet's current state.
	 * @param state The new state value.
	 */
	void setState(byte state) {
		this.state = state;
	}

	/** Sets the value to keep track of this applet's version number.
	 * @param version The new version number of this Applet.
	 */
	void setVersion(byte version) {
		this.version = version;
	}

}
