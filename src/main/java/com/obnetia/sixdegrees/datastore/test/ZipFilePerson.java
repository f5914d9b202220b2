/*
 * A person noun whose email address, ID and name come straight from the constructor arguments.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.sixdegrees.nouns.Person;

class ZipFilePerson extends Person
{

    public ZipFilePerson(String id, String name, String emailAddr)
    {
        setEmailAddress(emailAddr);
        setID(id);
        setName(name);
    }
}
