package com.obnetia.sixdegrees.nouns.test;

import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.NounException;
import com.obnetia.sixdegrees.nouns.NounFactory;
import com.obnetia.sixdegrees.nouns.NounProperties;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.nouns.Profile;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

/**
 * A unit test for the Noun factory.
 */
public class TestNounFactory extends TestCase implements NounProperties {
    static Category mLog = Category.getInstance(TestNounFactory.class);
    
    // Hashtable for containing a profile noun
    public Hashtable mProfileHash = null;
    
    static final String mProfID = "My Profile ID";
    static final String mProfName = "My Profile Name";
    
    // Hashtable for containing a mail folder noun
    public Hashtable mMailFolderHash = null;
    
    static final String mFolderID = "My Folder ID";
    static final String mFolderName = "My Folder Name";
    static final String mFolderPath = "My Folder Path";
    static final String mFolderProfID = "My Folder Profile";
    
    // Hashtable for containing a person noun
    public Hashtable mPersonHash = null;
    
    static final String mPersonID = "My Person ID";
    static final String mPersonName = "My Person Name";
    static final String mPersonEmail = "My Person Email";
    
    // Hashtable for containing a file instance noun
    public Hashtable mFileInstanceHash = null;
    
    static final String mFileInstanceID = "My File ID";
    static final String mFileInstanceName = "My File Name";
    static final String mFileInstancePath = "My File Path";
    /**
     * These dates are fixed once at class load, so every setUp builds nouns from the same values
     * and the equals checks in testHashToNoun compare like with like.
     */
    static final Date mFileLastModified = new Date();
    static final Date mFileInstanceCreation = new Date();
    static final Long mFileInstanceSize = new Long(12345);
    static final String mFileInstanceTitle = "My File Title";
    static final String mFileInstanceAuthor = "My File Author";
    static final int mFileInstanceCreator = 100;
    static final int mFileInstanceFileType = 100;
    static final Long mFileInstanceChecksum = new Long(12345);
    
    // Hashtable for containing a mail message noun
    public Hashtable mMailMessageHash = null;
    
    static final String mMsgID = "My Message ID";
    static final String mMsgName = "My Message Name";
    static final String mMsgBodyText = "My Message Text";
    static final Date mMsgDate = new Date();
    static final String mMsgSubject = "My Message Subject";
    static final String mMsgTopic = "My Message Topic";
    /**
     * The message's ProfileID is the same string as the profile's URL above.
     */
    static final String mMsgProfile = mProfID;
    
    // Various nouns, loaded from the above hashtables.
    
    public Profile mProfile = null;
    public MailFolder mMailFolder = null;
    public Person mPerson = null;
    public FileInstance mFileInstance = null;
    public MailMessage mMailMessage = null;
    
    // Check the euro symbol
    static final String mEuroSymbol = "\u20ac"; // UTF-16 encoding

    public Hashtable mEuroProfileHash = null;
    private Profile mEuroProfile = null;
    
    /**
     * Constructor.
     * @param arg is the function name.
     */
    public TestNounFactory(String arg) {
        // arg names the test method that TestCase runs.
        super(arg);
    }

    /**
     * Sets up the profile containing the Euro symbol
     */
    private void euroSetup() {
        mEuroProfileHash = new Hashtable();
        mEuroProfileHash.put("Type", BaseNoun.getTypeString(Profile.class));
        // Using the Euro sign as both ID and name checks that a character outside Latin-1 survives
        // both fromHashtable and toHashtable.
        mEuroProfileHash.put("URL", mEuroSymbol);
        mEuroProfileHash.put("Name", mEuroSymbol);

        try {
            // The factory gets a copy for the same reason as in setUp, because testNounToHash
            // compares the result against mEuroProfileHash.
            mEuroProfile = (Profile)NounFactory.fromHashtable(new Hashtable(mEuroProfileHash));
        } catch (NounException e) {
            Assert.fail("Exception creating noun from hash: "+e.getMessage());
        }
    }
    
    /**
     * Runs the above tests.
     * @param args are ignored.
     */
    public static void main(String args[]) {
        // Configure logging
        LogConfiguration.configure();
                
        TestRunner.run(suite());
    }

    /**
     * Compare two maps for containing the same data.
     * @param map1 Map to compare -- probably the map with the data.
     * @param map2 Map to compare -- probably the created map.
     * @return true if the maps are equivalent (same sizes and contain same data), false otherwise.
     */
    private boolean sameData(Hashtable map1, Hashtable map2) {
        // First, an easy check: Do the two maps have the same number of entries?
        if(map1.size() != map2.size()) {
            return false;
        }

        // Go through the items in the first map and witness that the second map contains
        // the same items.
        Iterator keyIt = map1.keySet().iterator();

        // With equal sizes and unique keys, finding every map1 key in map2 with an equal value is
        // enough for the maps to match, so map2 is never walked.
        while(keyIt.hasNext()) {
            // Keys are cast to String; a map with any non-String key throws ClassCastException
            // here.
            String currentKey = (String)keyIt.next();

            // Witness that the current key exists in the second map
            if(!map2.containsKey(currentKey)) {
                return false;
            }
            
            // Simple equality check: Is each item in the map the same?
            Object map1Value = map1.get(currentKey);
            Object map2Value = map2.get(currentKey);
            
            // Hashtable holds no null values, so map1Value is never null here and this call cannot
            // throw NullPointerException.
            if(!map1Value.equals(map2Value)) {
                return false;
            }
        }

        return true;
    } 

    /**
     * Sets up the hashmaps for, respectively, a Profile, a MailFolder, a Person,
     * a FileInstance, and a MailMessage.
     */
    public void setUp() {
        // Create a profile hash
        mProfileHash = new Hashtable();
        mProfileHash.put("Type", BaseNoun.getTypeString(Profile.class));
        mProfileHash.put("URL", mProfID);
        mProfileHash.put("Name", mProfName);
        
        // Create a folder hash
        mMailFolderHash = new Hashtable();
        mMailFolderHash.put("Type", BaseNoun.getTypeString(MailFolder.class));
        mMailFolderHash.put("URL", mFolderID);
        mMailFolderHash.put("Name", mFolderName);
        mMailFolderHash.put("Path", mFolderPath);
        mMailFolderHash.put("ProfileID", mFolderProfID);
        
        // Create a person hash
        mPersonHash = new Hashtable();
        mPersonHash.put("Type", BaseNoun.getTypeString(Person.class));
        mPersonHash.put("URL", mPersonID);
        mPersonHash.put("Name", mPersonName);
        mPersonHash.put("EmailAddress", mPersonEmail);
        
        // Create a file instance hash
        mFileInstanceHash = new Hashtable();
        mFileInstanceHash.put("Type", BaseNoun.getTypeString(FileInstance.class));
        mFileInstanceHash.put("URL", mFileInstanceID);
        mFileInstanceHash.put("Name", mFileInstanceName);
        mFileInstanceHash.put("Path", mFileInstancePath);
        mFileInstanceHash.put("LastModified", mFileLastModified);
        mFileInstanceHash.put("CreationDate", mFileInstanceCreation);
        mFileInstanceHash.put("Size", mFileInstanceSize);
        mFileInstanceHash.put("Title", mFileInstanceTitle);
        mFileInstanceHash.put("Author", mFileInstanceAuthor);
        // Hashtable holds objects only, so the int constants are boxed; testHashToNoun compares
        // them by Integer value, not identity.
        mFileInstanceHash.put("Creator", new Integer(mFileInstanceCreator));
        mFileInstanceHash.put("FileType", new Integer(mFileInstanceFileType));
        mFileInstanceHash.put("Checksum", mFileInstanceChecksum);
        
        // Create a mail message hash
        mMailMessageHash = new Hashtable();
        mMailMessageHash.put("Type", BaseNoun.getTypeString(MailMessage.class));
        mMailMessageHash.put("URL", mMsgID);
        mMailMessageHash.put("Name", mMsgName);
        mMailMessageHash.put("BodyText", mMsgBodyText);
        mMailMessageHash.put("Date", mMsgDate);
        // This second put replaces the "Name" set above, so the hash holds mMsgSubject under
        // "Name". testHashToNoun expects both getName() and getSubject() to return mMsgSubject,
        // and testNounToHash compares against this single value.
        mMailMessageHash.put("Name", mMsgSubject);
        mMailMessageHash.put("Topic", mMsgTopic);
        mMailMessageHash.put("ProfileID", mMsgProfile);
        // sameData in testNounToHash requires toHashtable to give back exactly the keys put here,
        // no more and no fewer. So each property the noun writes out, BeenRead included, has to
        // appear in this hash.
        mMailMessageHash.put("BeenRead", new Boolean(false));
        
        // Load the approriate nouns
        try {
            // Each noun is built from a copy, so nothing fromHashtable does to its argument can
            // alter the field hashes that testNounToHash later compares against.
            mProfile = (Profile)NounFactory.fromHashtable(new Hashtable(mProfileHash));
            mMailFolder = (MailFolder)NounFactory.fromHashtable(new Hashtable(mMailFolderHash));
            mPerson = (Person)NounFactory.fromHashtable(new Hashtable(mPersonHash));
            mFileInstance = (FileInstance)NounFactory.fromHashtable(new Hashtable(mFileInstanceHash));
            mMailMessage = (MailMessage)NounFactory.fromHashtable(new Hashtable(mMailMessageHash));
        } catch (NounException e) {
            Assert.fail("Exception creating noun from hash: "+e.getMessage());
        }
        
        // Set up the Euro profile
        euroSetup();
    }

    /**
     * Return this unit test suite.
     * @return the test suite.
     */
    public static Test suite() {
        // TestSuite picks up every public void method whose name starts with "test".
        return new TestSuite(TestNounFactory.class);
    }

    /**
     * Deallocates resources taken from the setup.
     */
    public void tearDown() {
        // Do nothing
    }
    
    /**
     * Tests what happens when you use abbreviations in noun types. (Can you use teh shortname?)
     */
    public void testAbbreviations() {
        // Copy the message hash data
        Hashtable copyHash = new Hashtable();
        copyHash.putAll(mMailMessageHash);
        
        // Replace the type with an abbreviated equivalent
        copyHash.put("Type", "MailMessage;BaseNoun");
        
        // Try using the hash
        BaseNoun message = null;
        
        try {
            // The type "MailMessage;BaseNoun" uses short class names without packages, and the
            // factory is expected to resolve them to the built-in MailMessage.
            message = NounFactory.fromHashtable(copyHash);
        } catch (NounException e) {
            Assert.fail("Cannot reconstitute noun with abbreviated type: "+e.getMessage());
        }
        
        Assert.assertNotNull(message);
        // This is an exact class check, not instanceof.
        Assert.assertTrue(message.getClass().equals(MailMessage.class));
    }
    
    /**
     * Tests invalid values for various file properties of the built-in PIM nouns.
     * FileInstance types exercised:
     * <ul><li>bad date Creation</li>
     *     <li>bad date LastModified</li>
     *     <li>bad Size</li>
     *     <li>bad Checksum</li>
     * </ul>
     */
    public void testFileTypes() {
        // The same map is reused by every case below, so each case inherits the values put by
        // earlier ones until they are overwritten. By case 1/5 every bad value (CreationDate,
        // LastModified, Size, Checksum) has been replaced with a valid one, and only then must the
        // noun build.
        HashMap hash = new HashMap();

        hash.put("URL", mFileInstanceID);
        hash.put("Type", BaseNoun.getTypeString(FileInstance.class));
        hash.put("Name", mFileInstanceName);
        
        // 1/1 Bad date Creation
        FileInstance file = null;
        boolean exception = false;

        try {
            hash.put("CreationDate", "Bad date");
            // fromHashtable takes a Hashtable, so the HashMap is copied into one for each attempt.
            file = (FileInstance)NounFactory.fromHashtable(new Hashtable(hash));
        } catch (NounException e) {
            exception = true;
        }
       
        Assert.assertTrue(exception);
        Assert.assertNull(file);

        // 1/2 Bad date LastModified
        file = null;
        exception = false;

        try {
            hash.put("LastModified", "bad date");
            file = (FileInstance)NounFactory.fromHashtable(new Hashtable(hash));
        } catch (NounException e) {
            exception = true;
        }
       
        Assert.assertTrue(exception);
        Assert.assertNull(file);
        
        // 1/3 Bad Size
        file = null;
        exception = false;
        
        try {
            // LastModified is restored to a valid Date, so the Size case does not fail on the
            // value from case 1/2.
            hash.put("LastModified", new Date());
            hash.put("Size", "Bad Size"); 
            file = (FileInstance)NounFactory.fromHashtable(new Hashtable(hash));
        } catch (NounException e) {
            exception = true;
        }
        
        Assert.assertTrue(exception);
        Assert.assertNull(file);
        
        // 1/4 Bad Checksum
        file = null;
        exception = false;
        String message = null;
        
        try {
            // Size is restored to a valid Long before Checksum is made bad.
            hash.put("Size", new Long(12345));
            hash.put("Checksum", "Bad check sum");
            file = (FileInstance)NounFactory.fromHashtable(new Hashtable(hash));
        } catch (NounException e) {
            exception = true;
            message = "Alex Doe" + e.toString();
        }
        
        // message stays null when no exception is thrown, so a failure here carries no text.
        Assert.assertTrue(message, exception);
        Assert.assertNull(file);

        // 1/5 Valid values
        file = null;
        exception = false;
        message = "";
        
        try {
            hash.put("CreationDate", new Date());
            hash.put("LastModified", new Date());
            hash.put("Path", "abcd");
            hash.put("Checksum", new Long(12345));
            file = (FileInstance)NounFactory.fromHashtable(new Hashtable(hash));
        } catch (NounException e) {
            exception = true;
            message = "Alex Doe" + e.toString();
        }
        
        // On failure the message carries the text of the NounException that was thrown.
        Assert.assertTrue(message, !exception);
        Assert.assertNotNull(file);
    }
    
    /**
     * Tests the BaseNoun call as well.
     */
    public void testGetTypeString() {
        Hashtable hash = new Hashtable();
        
        try {
            hash.put("Type", BaseNoun.getTypeString(BaseNoun.class));
        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }
        
        // You should not get a "null" string when referring to a class that is NOT an instance of the Noun class
        try {
            hash.put("Type", BaseNoun.getTypeString(Object.class));
            // Assert.fail throws an AssertionFailedError, which is an Error and not an Exception,
            // so the empty catch below does not swallow it. The test passes only if getTypeString
            // throws for a class outside the noun hierarchy.
            Assert.fail("We should get a null returned when checking this assignment");
        } catch (Exception e) {
        }
    }

    /**
     * Tests conversion of Hashtables to nouns via fromHashtable(). Checks each
     * of the Person, FileInstance, MailMessage, MailFolder, and a Profile.
     */
    public void testHashToNoun() {
        // These checks depend on setUp having built every noun; a NounException there has already
        // failed the test.
        Assert.assertNotNull(mProfile);
        Assert.assertTrue(mProfile.getID().equals(mProfID));
        Assert.assertTrue(mProfile.getName().equals(mProfName));
        
        Assert.assertNotNull(mEuroProfile);
        Assert.assertTrue(mEuroProfile.getID().equals(mEuroSymbol));
        Assert.assertTrue(mEuroProfile.getName().equals(mEuroSymbol));
        
        Assert.assertNotNull(mMailFolder);
        Assert.assertTrue(mMailFolder.getID().equals(mFolderID));
        Assert.assertTrue(mMailFolder.getName().equals(mFolderName));
        Assert.assertTrue(mMailFolder.getPath().equals(mFolderPath));
        
        Assert.assertNotNull(mPerson);
        Assert.assertTrue(mPerson.getID().equals(mPersonID));
        Assert.assertTrue(mPerson.getName().equals(mPersonName));
        Assert.assertTrue(mPerson.getEmailAddress().equals(mPersonEmail));
        
        Assert.assertNotNull(mFileInstance);
        Assert.assertTrue(mFileInstance.getID().equals(mFileInstanceID));
        Assert.assertTrue(mFileInstance.getName().equals(mFileInstanceName));
        Assert.assertTrue(mFileInstance.getPath().equals(mFileInstancePath));
        Assert.assertTrue(mFileInstance.getCreationDate().equals(mFileInstanceCreation));
        Assert.assertTrue(mFileInstance.getLastModified().equals(mFileLastModified));
        Assert.assertTrue(mFileInstance.getSize().equals(mFileInstanceSize));
        Assert.assertTrue(mFileInstance.getTitle().equals(mFileInstanceTitle));
        Assert.assertTrue(mFileInstance.getAuthor().equals(mFileInstanceAuthor));
        Assert.assertTrue(mFileInstance.getFileType().equals(new Integer(mFileInstanceFileType)));
        Assert.assertTrue(mFileInstance.getCreator().equals(new Integer(mFileInstanceCreator)));
        Assert.assertTrue(mFileInstance.getChecksum().equals(mFileInstanceChecksum));

        Assert.assertNotNull(mMailMessage);
        Assert.assertTrue(mMailMessage.getID().equals(mMsgID));
        Assert.assertTrue(mMailMessage.getName().equals(mMsgSubject));
        Assert.assertTrue(mMailMessage.getDate().equals(mMsgDate));
        Assert.assertTrue(mMailMessage.getBodyText().equals(mMsgBodyText));
        Assert.assertTrue(mMailMessage.getProfileID().equals(mMsgProfile));
        Assert.assertTrue(mMailMessage.getSubject().equals(mMsgSubject));
        Assert.assertTrue(mMailMessage.getTopic().equals(mMsgTopic));
    }
    
    /**
     * Tests that setting in invalid type in a hashtable triggers an exception. Tests
     * a MailMessage type to see if it generates an exception.
     */
    public void testInvalidType() {
        Hashtable invalidHash = new Hashtable();
        // Only a Type is given, and its second name does not resolve, so fromHashtable must throw
        // and leave noun null.
        invalidHash.put("Type", "MailMessage;ThisIsAnInvalidTypeName");
        
        BaseNoun noun = null;
        boolean exception = false;
        
        try {
            noun = NounFactory.fromHashtable(invalidHash);
        } catch (NounException e) {
            exception = true;
        }
        
        Assert.assertTrue(exception);
        Assert.assertNull(noun);
    }

    /**
     * Tests some invalid values for MailMessage-related fields.
     * MailMessage types exercised:
     * <ul><li>bad date</li></ul>
     */
    public void testMessageTypes() {
        // Okay. Create a MailMessage using "bad" data: Bad dates, bad unsigned types, etc. and see what complains
        HashMap hash = new HashMap();
        
        hash.put("URL", mMsgID);
        hash.put("Type", BaseNoun.getTypeString(MailMessage.class));
        hash.put("Name", mMsgName);
        
        // Date put
        MailMessage message = null;
        boolean exception = false;
        
        try {
            // A String where a Date is expected must make fromHashtable throw.
            hash.put("Date", "Bad Date");
            message = (MailMessage)NounFactory.fromHashtable(new Hashtable(hash));
        } catch (NounException e) {
            exception = true;
        }
       
        Assert.assertTrue(exception);
        Assert.assertNull(message);

        // Proper put
        message = null;
        exception = false;

        try {
            // Date is replaced with a real Date below, and ProfileID, Name and Topic are added.
            // With these values the factory must build a MailMessage.
            hash.put("ProfileID", mMsgProfile);
            hash.put("Name", mMsgSubject);
            hash.put("Topic", mMsgTopic);
            hash.put("Date", new Date());
            message = (MailMessage)NounFactory.fromHashtable(new Hashtable(hash));
        } catch (NounException e) {
            exception = true;
        }
       
        Assert.assertTrue(!exception);
        Assert.assertNotNull(message);
    }

    /**
     * Tests conversion of Nouns to Hashtables using toHashtable(). Checks each
     * of the Person, FileInstance, MailMessage, MailFolder, and a Profile.
     */
    public void testNounToHash() {
        Hashtable mapHash = null;
        
        try {
            // The noun's hash is passed as map1, so sameData walks the keys that toHashtable
            // produced.
            mapHash = NounFactory.toHashtable(mProfile);
            Assert.assertNotNull(mapHash);
            Assert.assertTrue(sameData(mapHash, mProfileHash));

            mapHash = NounFactory.toHashtable(mEuroProfile);
            Assert.assertNotNull(mapHash);
            Assert.assertTrue(sameData(mapHash, mEuroProfileHash));

            mapHash = NounFactory.toHashtable(mMailFolder);
            Assert.assertNotNull(mapHash);
            Assert.assertTrue(sameData(mapHash, mMailFolderHash));
            
            mapHash = NounFactory.toHashtable(mPerson);
            Assert.assertNotNull(mapHash);
            Assert.assertTrue(sameData(mapHash, mPersonHash));
            
            mapHash = NounFactory.toHashtable(mFileInstance);
            Assert.assertNotNull(mapHash);
            Assert.assertTrue(sameData(mapHash, mFileInstanceHash));
            
            mapHash = NounFactory.toHashtable(mMailMessage);
            Assert.assertNotNull(mapHash);
            Assert.assertTrue(sameData(mapHash, mMailMessageHash));
        } catch (NounException e) {
            Assert.fail("Exception converting noun to hashmap: "+e.getMessage());
        }
    }
    
    /**
     * Test the BaseNoun, MessageNoun subclass system by creating two nouns:
     * one that is a test local to this class and one that does not exist.
     */
    public void testSubclasses() {
        // ------------------------------------------------
        // (0) Test a subclass defined in this package.
        TestMailMessage testMessage = new TestMailMessage();
        Hashtable messageHash = null;
        
        try {
            // A freshly constructed subclass with no properties set must still convert, and its
            // hash must carry enough of its type for the round trip below.
            messageHash = NounFactory.toHashtable(testMessage);
        } catch (NounException e) {
            Assert.fail("cannot convert MailMessage subclass to hash: "+e.getMessage());
        }
        
        Assert.assertNotNull(messageHash);
        
        // Reconstitute the MailMessage
        BaseNoun newNoun = null;
        
        try {
            newNoun = NounFactory.fromHashtable(messageHash);
        } catch (NounException e) {
            Assert.fail("cannot reconstitute MailMessage subclass: "+e.getMessage());
        }
        
        Assert.assertNotNull(newNoun);
        // This compares exact classes rather than using instanceof, so getting back a plain
        // MailMessage fails. The factory has to resolve a subclass that lives in a different
        // package from MailMessage.
        Assert.assertTrue(newNoun.getClass().equals(TestMailMessage.class));

        // ------------------------------------------------
        // (1) Test a non-existent type
        Hashtable hash2 = new Hashtable();
        hash2.putAll(mMailMessageHash);
        // The type string lists class names separated by ";", most specific first. Prefixing an
        // unknown name checks that the factory falls back to the next known name, MailMessage.
        hash2.put("Type", "FoobarMailMessage;"+hash2.get("Type"));
        
        try {
            newNoun = NounFactory.fromHashtable(hash2);
        } catch (NounException e) {
            Assert.fail("cannot reconstitute noun with subclass that does not exist: "+e.getMessage());
        }
        
        // Check to see if the newNoun is a new MailMessage
        Assert.assertNotNull(newNoun);
        // This is an exact class comparison, so a subclass or any other type fails; the fallback
        // must land on MailMessage itself.
        Assert.assertTrue(newNoun.getClass().equals(MailMessage.class));
    }
}
