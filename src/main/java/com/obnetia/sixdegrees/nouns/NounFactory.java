package com.obnetia.sixdegrees.nouns;

import com.obnetia.SixDegreesException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The NounFactory is responsible for the creation of all Noun objects.
 * <P>
 * Currently, Noun objects are "typed" so that the NounFactory knows what 
 * class of Noun to create.  Also, each Noun can possess an arbitrary number 
 * of properties in addition to its type. 
 * <P>
 * To instantiate a Noun, simply create an instance of the class handling
 * the type, then set the properties.  For example:
 * <P>
 * <PRE>
 * Hashtable params = new Hashtable();
 * params.put("Type", "com.obnetia.sixdegrees.nouns.Message");
 * params.put("Name", "Test Message");
 * params.put("MessageBody", "This is the text of the message body.");
 * </PRE>
 */
public class NounFactory implements NounProperties {
    /** MIME charset currently in use by the interpreter. */
    private static String mCurrentCharset = null;

    /** Logging category for the NounFactory. */
    static org.apache.log4j.Category mLog =
	org.apache.log4j.Category.getInstance(
	    NounFactory.class$com$creo$sixdegrees$nouns$NounFactory != null ?
		NounFactory.class$com$creo$sixdegrees$nouns$NounFactory : 
		(NounFactory.class$com$creo$sixdegrees$nouns$NounFactory =
		 class$("com.obnetia.sixdegrees.nouns.NounFactory")));

    /** Base package name containing all of the noun classes. */
    static String packageName =
	(NounFactory.class$com$creo$sixdegrees$nouns$NounFactory != null ?
	    NounFactory.class$com$creo$sixdegrees$nouns$NounFactory : 
	    (NounFactory.class$com$creo$sixdegrees$nouns$NounFactory =
	     class$("com.obnetia.sixdegrees.nouns.NounFactory"))).getPackage().getName() + ".";

    /** 
     * Class object representing the <code>NounFactory</code> class.
     * Used to obtain the name of the NounFactory package.
     */
    static Class class$com$creo$sixdegrees$nouns$NounFactory;

    /** Class object representing the <code>MailMessage</code> class. */
    static Class class$com$creo$sixdegrees$nouns$MailMessage;

    /** Class object representing the <code>FileInstance</code> class. */
    static Class class$com$creo$sixdegrees$nouns$FileInstance;


    /** 
     * Returns a <code>Class</code> object for the specified class.
     * This function allows static initialization of class objects
     * within the NounFactory class.
     *
     * @param className Full name of the class to load, including
     * package information.
     *
     * @return The class specified.
     */
    static Class class$(String className) {
	try {
	    // Initializers of static fields cannot throw checked exceptions, so this turns a missing
	    // class into a NoClassDefFoundError that can be thrown during class initialization.
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // Only the message survives here, because the original ClassNotFoundException is not
	    // attached as the cause.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    } // <—— End of <code>class$</code> function. ——>


    /**
     * Loads the named class without initializing it, so that its type
     * can be checked before any of its code runs.
     *
     * @param className Full name of the class to load.
     *
     * @return The class specified.
     */
    private static Class loadNounClass(String className) throws ClassNotFoundException {
	// Passing false means the candidate's static initializers do not run until newInstance is
	// called, so a class that fails the BaseNoun check never runs any of its code.
	return Class.forName(className, false, NounFactory.class.getClassLoader());
    }


    /**
     * Creates a <code>BaseNoun</code> object from the <code>Type</code>
     * field of the table.
     *
     * @exception NounException Thrown if this object cannot be instantiated
     * properly as a <code>BaseNoun</code>.
     */
    private static BaseNoun createEmptyNoun(Hashtable table) throws NounException {
	// The caller must make sure Type is present and is a String; a null value makes the
	// StringTokenizer throw NullPointerException. Type is a semicolon-separated list, and the
	// first entry that resolves to a BaseNoun decides the class of the result.
	String type = (String) table.get("Type");
	java.util.StringTokenizer st = new java.util.StringTokenizer(type, ";");
	BaseNoun noun = null;
	Class nounClass = null;

	// This loop stops at the first noun it creates; the loop below then checks any entries that
	// remain.
	while (st.hasMoreTokens() && noun == null) {
	    String currentType = st.nextToken();

	    try {
		// The name is first tried exactly as given, and only when it is not found is the package
		// prefix added, e.g. "Message" becomes "com.obnetia.sixdegrees.nouns.Message".
		Class cls = loadNounClass(currentType);

		// A class found under its exact name that is not a BaseNoun fails at once, and the
		// prefixed name is not tried.
		if (!BaseNoun.class.isAssignableFrom(cls)) {
		    java.util.ResourceBundle rb =
			java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
							   java.util.Locale.getDefault());
		    NounException ne =
			new NounException(rb.getString("notABaseNoun  pkg"),
					  "notABaseNoun", 
					  rb.getString("notABaseNoun"));
		    ne.setSeverity(SixDegreesException.kSeverity_Implement);
		    throw ne;
		}

		// This needs an accessible no-argument constructor; an abstract class or an interface ends
		// in InstantiationException below.
		noun = (BaseNoun) cls.newInstance();
	    } catch (ClassNotFoundException e) {
		try {
		    Class cls = loadNounClass(packageName + currentType);

		    if (!BaseNoun.class.isAssignableFrom(cls)) {
			java.util.ResourceBundle rb =
			    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
							       java.util.Locale.getDefault());
			NounException ne =
			    new NounException(rb.getString("unknownNounClass  pkg"),
					      "unknownNounClass", 
					      rb.getString("unknownNounClass"));
			ne.setSeverity(SixDegreesException.kSeverity_Implement);
			throw ne;
		    }

		    noun = (BaseNoun) cls.newInstance();
		    continue;
		} catch (ClassNotFoundException e1) {
		    // An entry that cannot be found under either name is skipped silently, and the next
		    // entry is tried.
		    continue;
		} catch (InstantiationException ie) {
		    java.util.ResourceBundle rb =
			java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
							   java.util.Locale.getDefault());

		    NounException ne =
			new NounException(rb.getString("couldNotInstantiate  pkg"),
					  "couldNotInstantiate", 
					  rb.getString("couldNotInstantiate"));
		    ne.setSeverity(SixDegreesException.kSeverity_Implement);
		    Hashtable params = new Hashtable();
		    params.put("type", type);
		    ne.setParamList(params);
		    ne.setSourceException(ie);
		    throw ne;
		} catch (IllegalAccessException iae) {
		    java.util.ResourceBundle rb =
			java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
							   java.util.Locale.getDefault());

		    NounException ne =
			new NounException(rb.getString("illegalClassAccess  pkg"),
					  "illegalClassAccess", 
					  rb.getString("illegalClassAccess"));
		    ne.setSeverity(SixDegreesException.kSeverity_Implement);
		    Hashtable params = new Hashtable();
		    params.put("type", type);
		    ne.setParamList(params);
		    ne.setSourceException(iae);
		    throw ne;
		} catch (ClassCastException cce) {
		    java.util.ResourceBundle rb =
			java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
							   java.util.Locale.getDefault());

		    NounException ne =
			new NounException(rb.getString("badClassCast  pkg"),
					  "badClassCast",
					  rb.getString("badClassCast"));
		    ne.setSeverity(SixDegreesException.kSeverity_Implement);
		    ne.setSourceException(cce);
		    throw ne;
		} // <—— End of <code>catch</code> block. ——>
	    } catch (InstantiationException e) {
		java.util.ResourceBundle rb =
		    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						       java.util.Locale.getDefault());

		NounException ne =
		    new NounException(rb.getString("couldNotInstantiate  pkg"),
				      "couldNotInstantiate", 
				      rb.getString("couldNotInstantiate"));
		ne.setSeverity(SixDegreesException.kSeverity_Implement);
		Hashtable params = new Hashtable();
		params.put("type", type);
		ne.setParamList(params);
		ne.setSourceException(e);
		throw ne;
	    } catch (IllegalAccessException e) {
		java.util.ResourceBundle rb =
		    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						       java.util.Locale.getDefault());

		NounException ne =
		    new NounException(rb.getString("illegalClassAccess  pkg"),
				      "illegalClassAccess", 
				      rb.getString("illegalClassAccess"));
		ne.setSeverity(SixDegreesException.kSeverity_Implement);
		Hashtable params = new Hashtable();
		params.put("type", type);
		ne.setParamList(params);
		ne.setSourceException(e);
		throw ne;
	    } catch (ClassCastException cce) {
		java.util.ResourceBundle rb =
		    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						       java.util.Locale.getDefault());

		NounException ne =
		    new NounException(rb.getString("badClassCast  pkg"),
				      "badClassCast",
				      rb.getString("badClassCast"));
		ne.setSeverity(SixDegreesException.kSeverity_Implement);
		ne.setSourceException(cce);
		throw ne;
	    }
	} // <—— End of <code>while</code> loop. ——>

	//
	// Oh great, we're done demarshaling the type.  Howzabout that?
	//
	if (noun == null) {
	    java.util.ResourceBundle rb =
		java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						   java.util.Locale.getDefault());

	    NounException ne =
		new NounException(rb.getString("noNoun  pkg"),
				  "noNoun", 
				  rb.getString("noNoun"));
	    ne.setSeverity(SixDegreesException.kSeverity_Implement);
	    Hashtable params = new Hashtable();
	    params.put("type", type);
	    ne.setParamList(params);
	    throw ne;
	}

	//
	// If we get to this point, we need to perform an additional validation
	// to see if any compound classes handled the marshalled objects (i.e.
	// does the "type=" field contain:
	// "SPPS;com.obnetia.sixdegrees.nouns.Message;com.obnetia.sixdegrees.nouns.Email") 
	//
	while (st.hasMoreTokens() && noun != null) {
	    String currentType = st.nextToken();

	    try {
		try {
		    Class cls = loadNounClass(currentType);

		    if (!BaseNoun.class.isAssignableFrom(cls)) {
			java.util.ResourceBundle rb =
			    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
							       java.util.Locale.getDefault());

			NounException ne =
			    new NounException(rb.getString("parentNotABaseNoun  pkg"),
					      "parentNotABaseNoun", 
					      rb.getString("parentNotABaseNoun"));
			ne.setSeverity(SixDegreesException.kSeverity_Implement);
			throw ne;
		    }

		    Object obj = cls.newInstance();
		} catch (ClassNotFoundException e) {
		    // currentType is reassigned so that the abstract-class check below compares the full
		    // name, e.g. "Message" becomes "com.obnetia.sixdegrees.nouns.Message".
		    currentType = packageName + currentType;

		    try {
			Class cls = loadNounClass(currentType);

			if (!BaseNoun.class.isAssignableFrom(cls)) {
			    java.util.ResourceBundle rb =
				java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
								   java.util.Locale.getDefault());

			    NounException ne =
				new NounException(rb.getString("parentNotABaseNoun2  pkg"),
						  "parentNotABaseNoun2", 
						  rb.getString("parentNotABaseNoun2"));
			    ne.setSeverity(SixDegreesException.kSeverity_Implement);
			    throw ne;
			}

			Object obj = cls.newInstance();
		    } catch (ClassNotFoundException cnfe) {
			// Unlike the first loop, an entry that cannot be found at this point is an error and
			// is not skipped.
			java.util.ResourceBundle rb =
			    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
							       java.util.Locale.getDefault());

			NounException ne =
			    new NounException(rb.getString("parentNotFound  pkg"),
					      "parentNotFound", 
					      rb.getString("parentNotFound"));
			ne.setSeverity(SixDegreesException.kSeverity_Implement);
			throw ne;
		    } // <—— End of inner try/catch. ——>
		}
	    } catch (InstantiationException e) {
		boolean doneCheck = false;

		// Only these two abstract classes may appear after the first entry; any other class that
		// cannot be instantiated is rejected.
		if (currentType.equals("com.obnetia.sixdegrees.nouns.BaseNoun")) {
		    doneCheck = true;
		} else if (currentType.equals("com.obnetia.sixdegrees.nouns.Message")) {
		    doneCheck = true;
		}

		if (!doneCheck) {
		    java.util.ResourceBundle rb =
			java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
							   java.util.Locale.getDefault());

		    NounException ne =
			new NounException(rb.getString("badAbstractClass  pkg"),
					  "badAbstractClass", 
					  rb.getString("badAbstractClass"));
		    ne.setSeverity(SixDegreesException.kSeverity_Implement);
		    ne.setSourceException(e);
		    throw ne;
		}
	    } catch (IllegalAccessException e) {
		java.util.ResourceBundle rb =
		    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						       java.util.Locale.getDefault());

		NounException ne =
		    new NounException(rb.getString("illegalAccessParent  pkg"),
				      "illegalAccessParent", 
				      rb.getString("illegalAccessParent"));
		ne.setSeverity(SixDegreesException.kSeverity_Implement);
		ne.setSourceException(e);
		throw ne;
	    } catch (ClassCastException e) {
		java.util.ResourceBundle rb =
		    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						       java.util.Locale.getDefault());

		NounException ne =
		    new NounException(rb.getString("parentNotABaseNoun3  pkg"),
				      "parentNotABaseNoun3", 
				      rb.getString("parentNotABaseNoun3"));
		ne.setSeverity(SixDegreesException.kSeverity_Implement);
		ne.setSourceException(e);
		throw ne;
	    }
	} // <—— End of <code>while</code> loop. ——>

	// The whole original Type string is stored, including the entries after the one that was
	// instantiated.
	noun.setType(type);
	return noun;
    } // <—— End of <code>createEmptyNoun</code> method. ——>


    /**
     * Converts a <code>Hashtable</code> of parameters to a subclass of
     * a <code>BaseNoun</code> object.  
     * <P>
     * This performs class checks to validate the class of the data members.
     *
     * @param table Table of parameters to store and convert.
     *
     * @return A <code>BaseNoun</code> subclass containing the
     * contents of the specified hashtable.
     *
     * @exception NounException Thrown if an underlying exception
     * occurred and the method couldn't continue.
     */
    public static BaseNoun fromHashtable(Hashtable table) throws NounException {
	String headMarker = null;

	try {
	    // A non-String Type raises ClassCastException and is reported as incorrectNounType, while
	    // a missing Type is reported as noNounTypeSpecified. This check has to come before
	    // createEmptyNoun, which relies on it.
	    headMarker = (String) table.get(mTypeKey);

	    if (headMarker == null) {
		java.util.ResourceBundle rb =
		    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						       java.util.Locale.getDefault());

		NounException ne =
		    new NounException(rb.getString("noNounTypeSpecified  pkg"),
				      "noNounTypeSpecified", 
				      rb.getString("noNounTypeSpecified"));
		ne.setSeverity(SixDegreesException.kSeverity_Implement);
		throw ne;
	    }
	} catch (ClassCastException e) {
	    java.util.ResourceBundle rb =
		java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						   java.util.Locale.getDefault());

	    NounException ne =
		new NounException(rb.getString("incorrectNounType  pkg"),
				  "incorrectNounType", 
				  rb.getString("incorrectNounType"));
	    ne.setSeverity(SixDegreesException.kSeverity_Implement);
	    throw ne;
	} // <—— End of <code>headMarker</code> check. ——>

	Class nounClass = null;
	BaseNoun noun = null;

	noun = createEmptyNoun(table);
	nounClass = noun.getClass();

	//
	// Here is where we verify the exact data types of each data member
	// in the noun class.
	//
	HashMap props = new HashMap();
	// Entries are copied into a separate HashMap, so entries added to or removed from the table
	// later do not reach this map; the values themselves are the same objects.
	props.putAll(table);
	// Properties are set before the MailMessage fixes below, so the setProperty calls there
	// replace the raw values that were copied in.
	noun.setProperties(props);
	
	// If this is a MailMessage, check the date type and normalize the
	// BeenRead and BodyText fields.
	if ((NounFactory.class$com$creo$sixdegrees$nouns$MailMessage != null ?
	     NounFactory.class$com$creo$sixdegrees$nouns$MailMessage : 
	     (NounFactory.class$com$creo$sixdegrees$nouns$MailMessage = 
	      NounFactory.class$("com.obnetia.sixdegrees.nouns.MailMessage"))).isAssignableFrom(nounClass)) {
	    String fieldName = null;

	    try {
		fieldName = "Date";
		// This only checks the type and the value is not used; a missing Date passes because a
		// cast of null succeeds.
		java.util.Date time = (java.util.Date) table.get(fieldName);
	    } catch (ClassCastException e) {
		java.util.ResourceBundle rb =
		    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						       java.util.Locale.getDefault());

		NounException ne =
		    new NounException(rb.getString("typeMismatch  pkg"),
				      "typeMismatch", 
				      rb.getString("typeMismatch"));
		ne.setSeverity(SixDegreesException.kSeverity_Implement);
		Hashtable params = new Hashtable();
		params.put("field", fieldName);
		ne.setParamList(params);
		ne.setSourceException(e);
		throw ne;
	    }

	    if (table.containsKey("BeenRead")) {
		//
		// We check to see if the field is already a Boolean, if so
		// then fine, not much to do here.  If it's not a Boolean,
		// then convert to a Boolean.
		//
		if (!(table.get("BeenRead") instanceof Boolean)) {
		    // Any value other than a Boolean is taken to be an Integer: 0 becomes FALSE and any
		    // other value, e.g. 2, becomes TRUE. A value of some other type throws
		    // ClassCastException out of this method.
		    noun.setProperty("BeenRead", ((((Integer) table.get("BeenRead")).intValue() == 0) ?
						  Boolean.FALSE : Boolean.TRUE));
		}
	    } else {
		// A missing BeenRead defaults to FALSE, so mail nouns always carry this property.
		noun.setProperty("BeenRead", Boolean.FALSE);
	    }

	    if (table.containsKey("BodyText")) {
		if (!(table.get("BodyText") instanceof java.lang.String)) {
		    // A body that is not a String is replaced by fixed placeholder text in the noun's
		    // properties; the original value stays only in the caller's table.
		    noun.setProperty("BodyText", "(Base64 Message Body)");
		}
	    }
	} // <—— End of <code>MailMessage</code> check. ——>
	else if ((NounFactory.class$com$creo$sixdegrees$nouns$FileInstance != null ?
		  NounFactory.class$com$creo$sixdegrees$nouns$FileInstance :
		  (NounFactory.class$com$creo$sixdegrees$nouns$FileInstance =
		   NounFactory.class$("com.obnetia.sixdegrees.nouns.FileInstance"))).isAssignableFrom(nounClass)) {
	    String fieldName = null;

	    try {
		// fieldName is updated before each cast so the error can name the field that failed.
		// Fields that are absent are null and pass.
		fieldName = "CreationDate";
		java.util.Date createTime = (java.util.Date) table.get(fieldName);

		fieldName = "LastModified";
		java.util.Date modTime = (java.util.Date) table.get(fieldName);

		fieldName = "Size";
		Number fileSize = (Number) table.get(fieldName);

		fieldName = "Checksum";
		Number checksum = (Number) table.get(fieldName);

		fieldName = "Creator";
		Number creator = (Number) table.get(fieldName);

		fieldName = "FileType";
		Number fileType = (Number) table.get(fieldName);
	    } catch (ClassCastException e) {
		java.util.ResourceBundle rb =
		    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
						       java.util.Locale.getDefault());

		NounException ne =
		    new NounException(rb.getString("badFileParam  pkg"),
				      "badFileParam", 
				      rb.getString("badFileParam"));
		ne.setSeverity(SixDegreesException.kSeverity_Implement);
		Hashtable params = new Hashtable();
		params.put("field", fieldName);
		ne.setParamList(params);
		ne.setSourceException(e);
		throw ne;
	    }
	} // <—— End of <code>FileInstance</code> check. ——>

	return noun;
    } // <—— End of <code>fromHashtable</code> method. ——>


    /**
     * Returns the current character encoding used by the interpreter.
     * This is the same encoding as that returned by the byte-to-character
     * converter object.
     *
     * @return The MIME character encoding in use by the interpreter.
     */
    public static String getCharacterEncoding() throws NounException {
	// The bundle is loaded on every call, even when a cached value is returned.
	java.util.ResourceBundle rb =
	    java.util.ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources",
					       java.util.Locale.getDefault());

	// The first call that succeeds caches the encoding, so later changes to the default charset
	// are not seen.
	if (mCurrentCharset == null) {
	    // Get the current character encoding from Java's converter.
	    String curEncoding =
		java.nio.charset.Charset.defaultCharset().name();

	    // When the two names differ, nothing is cached and the next call checks again. A missing
	    // or unknown file.encoding makes Charset.forName throw an unchecked exception.
	    if (!curEncoding.equals(java.nio.charset.Charset.forName(System.getProperty("file.encoding")).name())) {
		NounException ne =
		    new NounException(rb.getString("inconsistentEncoding  pkg"),
				      "inconsistentEncoding", 
				      rb.getString("inconsistentEncoding"));
		ne.setSeverity(SixDegreesException.kSeverity_Warn);
		throw ne;
	    }

	    mCurrentCharset = curEncoding;
	}

	return mCurrentCharset;
    } // <—— End of <code>getCharacterEncoding</code> method. ——>


    /**
     * Allows a function to perform various testing functions upon
     * a Noun object to determine its various properties, such as
     * its type, etc.
     * <P>
     * Use this function only for internal checking of subclass status,
     * and not in deciding when to marshall or demarshall an object.
     *
     * @param type Object whose class is checked.
     * @param candidate Name of the class to check against.
     *
     * @return <code>true</code> if the class of <code>type</code> is
     * <code>candidate</code> or a subclass of it, <code>false</code> otherwise.
     *
     * @exception ClassNotFoundException Thrown if any of the classes
     * specified by the test were not found.
     */
    public static boolean isKindOf(Object type, String candidate) throws ClassNotFoundException {
	// Get the class of the type specified as the first parameter.
	Class seedClass = type.getClass();

	// Get the Class object of the second class parameter.
	Class testClass = Class.forName(candidate);

	// Only the superclass chain is walked, so a candidate that names an interface never matches. A
	// null type throws NullPointerException.
	while (seedClass != null) {
	    if (seedClass == testClass) return true;
	    seedClass = seedClass.getSuperclass();
	}

	return false;
    } // <—— End of <code>isKindOf</code> method. ——>


    /**
     * Sets the current character encoding used by the interpreter.
     * <P>
     * The encoding is specified in standard MIME format.
     *
     * @param characterEncoding The MIME character encoding in use by the interpreter.
     */
    private static synchronized void setCharacterEncoding(String characterEncoding) {
	mCurrentCharset = characterEncoding;
    } // <—— End of <code>setCharacterEncoding</code> method. ——>


    /**
     * Converts a subclass of <code>BaseNoun</code> to a
     * <code>Hashtable</code> of parameters.  
     *
     * @param noun Object to store and convert.
     *
     * @return A generic <code>Hashtable</code> containing the
     * contents of the specified <code>BaseNoun</code>.
     *
     * @exception NounException Thrown if an underlying exception
     * occurred and the method couldn't continue.
     */
    public static Hashtable toHashtable(BaseNoun noun) throws NounException {
	// Construct the new table that will hold the parameters.
	HashMap props = noun.getProperties();
	// Hashtable rejects null keys and null values, which is why both are filtered out below. When
	// there are no properties, an empty table is returned.
	Hashtable table = new Hashtable();

	if (props != null) {
	    //
	    // Just copy over the parameters that are not null.
	    // 
	    Iterator iter = (props.entrySet()).iterator();

	    while (iter.hasNext()) {
		Map.Entry entry = (Map.Entry) iter.next();
		java.lang.Object key = entry.getKey();

		if (key != null) {
		    java.lang.Object val = entry.getValue();

		    if (val != null) {
			// The values are shared with the noun and not copied.
			table.put(key, val);
		    }
		}
	    }

	    return table;
	} else
	    return table;
    } // <—— End of <code>toHashtable</code> method. ——>

} // <—— End of <code>NounFactory</code> class. ——>
