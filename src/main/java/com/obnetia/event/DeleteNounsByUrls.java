package com.obnetia.event;

import java.util.Collection;

/**
 * Tell the Brain to delete a list of noun types by urls (see the noun
 * static variables for legit values).
 */
public class DeleteNounsByUrls extends BaseEvent {
    /**
     * Urls and type are stored as given. Neither is checked here, and both may be null.
     */
    public DeleteNounsByUrls(Object source, Collection urls, String type) {
        super(source);
        mUrls = urls;
        mType = type;
    }

    /**
     * A list of urls (as Strings) that point to the nouns to delete.
     * These urls are not checked for consistency/validity/or intregrity.
     */
    private Collection mUrls = null;

    /**
     * A Noun type (as a String) of all of the URLs to delete.  Types are
     * defined in the individual Noun classes.
     */
    private String mType = null;

    public String getNounType() {
        return mType;
    }

    public Collection getNounUrls() {
        return mUrls;
    }

    public void setNounType(String type) {
        mType = type;
    }

    public void setNounUrls(Collection urls) {
        mUrls = urls;
    }
}
