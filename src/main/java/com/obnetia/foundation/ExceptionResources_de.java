/*
 * German message bundle for exception keys. Each base key has companion entries formed by
 * appending "  pkg", "  severity" or "  notes" to it. These give the package, a severity label and
 * a developer note, and ^field^ marks a substitution slot in the text.
 */
package com.obnetia.foundation;

import java.util.Enumeration;
import java.util.ListResourceBundle;

public final class ExceptionResources_de extends ListResourceBundle 
{
    /**
     * ListResourceBundle builds its key lookup from this array.
     */
    protected Object[][] getContents() { return mContents; }
    public Enumeration getKeys() { return super.getKeys(); }
    static final Object[][] mContents = 
    {
        { "noNounTypeSpecified"       , "Die HashTable hat keine information. (The HashTable contains no noun type information.)" },
        { "noNounTypeSpecified  pkg"  , "com.obnetia.foundation" },
        { "noNounTypeSpecified  severity"  , "Implement" },
        { "noNounTypeSpecified  notes"  , "Trying to make a Hashtable from a BaseNoun - but the BaseNoun is missing a vital piece of Information" },
        { "badFileParam"       , "Schlectes field (Bad parameter in File in field ^field^)" },
        { "badFileParam  pkg"  , "com.obnetia.foundation" },
        { "badFileParam  severity"  , "Implement" },
        { "badFileParam  notes"  , "Somebody put nonsense into one of the fields of this File" }
    };
}
