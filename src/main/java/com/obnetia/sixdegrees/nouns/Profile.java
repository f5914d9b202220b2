package com.obnetia.sixdegrees.nouns;

/**
 * The Profile object represents a unique identifier of an account owner.
 */
public class Profile extends BaseNoun {

    /**
     * Constructor for the Profile object.
     */
    public Profile() {
	// NounFactory creates nouns through this public no-argument constructor.
	super();
    } // <—— End of <code>Profile</code> constructor. ——>

} // <—— End of <code>Profile</code> class. ——>
