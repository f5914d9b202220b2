package com.obnetia.sixdegrees.nouns;

/**
 * The Person object represents a unique identifier (normally Profile) of an 
 * account owner.
 */
public class Person extends BaseNoun {

    /**
     * Constructor for the Person object.
     */
    public Person() {
	super();
    } // <—— End of <code>Person</code> constructor. ——>


    /** 
     * Returns the e-mail address for the account owner.
     */
    public String getEmailAddress() {
	// Returns null when no address is set; a stored value that is not a String throws
	// ClassCastException.
	return (String) mProperties.get("EmailAddress");
    } // <—— End of <code>getEmailAddress</code> method. ——>


    /** 
     * Sets the e-mail address for the account owner.
     */
    public void setEmailAddress(String mailAddress) {
	// The address is stored under the same key that getEmailAddress reads.
	mProperties.put("EmailAddress", mailAddress);
    } // <—— End of <code>setEmailAddress</code> method. ——>

} // <—— End of <code>Person</code> class. ——>
