package com.obnetia.sixdegrees.nouns;

/**
 * A <code>SD_Document</code> represents a reference to an item that is neither 
 * a file nor a web page.
 */
public class SD_Document extends BaseNoun {


    /**
     * Constructor for the <code>SD_Document</code> object.
     */
    public SD_Document() {
	// NounFactory's reflective creation needs this public no-argument constructor.
	super();
    } // <—— End of <code>SD_Document</code> constructor. ——>


} // <—— End of <code>SD_Document</code> class. ——>
