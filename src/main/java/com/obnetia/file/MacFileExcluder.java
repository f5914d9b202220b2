package com.obnetia.file;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

public class MacFileExcluder implements FileExcluder {
    Vector mShieldFolders;
    String mBasePath;
    int mBasePathEnd;

    static final String userLibrary = "Library/";
    static final int userLibraryLength = userLibrary.length();
    static final String userEntourageTemp = 
		"Documents/Microsoft User Data/Entourage Temp/";
    static final int userEntourageTempLength = userEntourageTemp.length();
    static final String lowercaseAppBundleSuffix = ".app/";
    static Category mLog = Category.getInstance(MacFileExcluder.class.getName());

    MacFileExcluder(String  base, Vector shieldFolders) {
	mShieldFolders = shieldFolders;
	mBasePath = base;
	// The +1 skips the separator after the base. For base "/Users/a" (length 8), checks start at
	// index 9, so "/Users/a/Library/x" matches the Library rule.
	mBasePathEnd = base.length() + 1;
    }

    public boolean shouldExclude(String path) {
        boolean result = false;
        // invisible Mac OSX system files and folders:
        // - the Library folder and its subfolders e.g. ~/Library/
        // - ~/Documents/Microsoft User Data/Entourage Temp/
        // - invisible items containing "/."
        // - .app items
        if (path.regionMatches(mBasePathEnd, userLibrary,
                               0, userLibraryLength)) {
            result = true;
        } else if (path.regionMatches(mBasePathEnd, userEntourageTemp,
                                      0, userEntourageTempLength)) {
            result = true;
        } else if (path.indexOf("/.") != -1) {
            result = true;
        } else if (path.toLowerCase().indexOf(
				     lowercaseAppBundleSuffix) != -1) {
            result = true;
	} else if (mShieldFolders != null) {
	    // check whether we should avoid this folder
	    for (Iterator it = mShieldFolders.iterator(); it.hasNext();) {
		// exclude any path that starts with a shield folder
		String prefix = (String)it.next();
		// This is a plain string prefix test, so "/a/b" also excludes "/a/bc".
		if (path.regionMatches(0, prefix, 0, prefix.length())) {
		    result = true;
		    break;
		}
	    }
        }
        return result;
    }
}
