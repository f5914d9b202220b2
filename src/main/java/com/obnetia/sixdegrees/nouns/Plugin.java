package com.obnetia.sixdegrees.nouns;

import java.util.HashMap;

/**
 * The Plugin object is a noun that delegates to <code>BaseNoun</code> and
 * adds <code>setUrl</code> as an alias for <code>setID</code>.
 */
public final class Plugin extends BaseNoun {


    /**
     * Constructor for the Plugin object.
     */
    public Plugin() {
	super();
    } // <—— End of <code>Plugin</code> constructor. ——>


    /**
     * Every override in this class only delegates to BaseNoun, and the class is final, so these
     * are the final versions.
     */
    protected Object clone() throws CloneNotSupportedException {
	return super.clone();
    }

    public boolean equals(Object o) {
	return super.equals(o);
    }

    protected void finalize() throws Throwable {
	super.finalize();
    }

    public String getID() {
	return super.getID();
    }

    public String getName() {
	return super.getName();
    }

    public HashMap getProperties() {
	return super.getProperties();
    }

    public Object getProperty(String name) {
	return super.getProperty(name);
    }

    public String getType() {
	return super.getType();
    }

    public String getURL()
    {
      return super.getURL();
    }

    public int hashCode() {
	return super.hashCode();
    }

    public void setID(String id) {
	super.setID(id);
    }

    public void setName(String name) {
	super.setName(name);
    }

    public void setProperties(HashMap properties) {
	super.setProperties(properties);
    }

    public void setProperty(String name, Object value) {
	super.setProperty(name, value);
    }

    /**
     * This stays package-private so that only code in this package, such as NounFactory, can
     * change the type.
     */
    void setType(String type) {
	super.setType(type);
    }

    public void setUrl(String url) 
    {
        // The URL is stored as the ID, so getID returns the value set here.
        this.setID(url);
    }

    public String toString() {
	return super.toString();
    }
} // <—— End of <code>Plugin</code> class. ——>
