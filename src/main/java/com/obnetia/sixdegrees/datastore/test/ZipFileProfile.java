/*
 * A profile whose name is also used as its ID.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.sixdegrees.nouns.Profile;

class ZipFileProfile extends Profile
{

    public ZipFileProfile(String name)
    {
        setName(name);
        setID(name);
    }
}
