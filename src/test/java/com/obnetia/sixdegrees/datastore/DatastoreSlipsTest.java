/*
 * Exercises the datastore against the real database, entirely through events fired at the
 * EventManager singleton. setUp registers a DataStore and the JDBCStorageManager singleton before
 * each test; tearDown removes both and releases the manager. Most tests store nouns with the add
 * or mail helpers, which fire an add event and then read the noun back with a QueryNouns template
 * holding only its ID. The assertions therefore check what the database returned, not the objects
 * that were passed in. Every ID carries the suffix u, so rows left by earlier runs do not match.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.event.*;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.nouns.*;
import com.obnetia.sixdegrees.relations.*;
import java.util.*;
import junit.framework.TestCase;

/** The datastore slips, each through the event bus on the real database. */
public class DatastoreSlipsTest extends TestCase {
    EventManager mEM;
    DataStore mStore;
    JDBCStorageManager mMgr;
    /**
     * The construction time in milliseconds, appended to each ID so that IDs differ from those of
     * earlier runs; instances built in the same millisecond share it.
     */
    String u = "" + System.currentTimeMillis();

    protected void setUp() throws Exception {
        mEM = EventManager.getEventManagerSingleton();
        mEM.addEventListener(mStore = new DataStore());
        mEM.addEventListener(mMgr = JDBCStorageManager.getJDBCMgrSingleton());
    }

    protected void tearDown() {
        mEM.removeEventListener(mStore);
        mEM.removeEventListener(mMgr);
        // Called after both listeners are gone; testInitialLegendNounAfterOneUserReleases checks
        // that the singleton keeps working after one release.
        mMgr.releaseJDBCStorageMgr();
    }

    /**
     * Builds a fresh instance of the noun's own class with only its ID set, and uses it as the
     * query template; newInstance needs a public no-argument constructor. An empty vector means
     * that nothing with that ID is stored.
     */
    private Vector query(BaseNoun n) throws Exception {
        BaseNoun t = n.getClass().newInstance();
        t.setID(n.getID());
        QueryNouns q = new QueryNouns(this);
        q.mInTemplateObject = t;
        mEM.fireEvent(q);
        return q.mOutNounList;
    }

    /**
     * Fires the add with its flag false and returns the first row read back; get(0) throws if the
     * noun was not stored.
     */
    private BaseNoun add(BaseNoun n) throws Exception {
        mEM.fireEvent(new AddEvent(this, n, false));
        return (BaseNoun) query(n).get(0);
    }

    /**
     * The name becomes the file's name and path and, with the prefix and u added, its ID.
     */
    private FileInstance file(String name) {
        FileInstance f = new FileInstance();
        f.setID("test_file://" + name + u);
        f.setName(name);
        f.setPath(name);
        return f;
    }

    /**
     * Sets the subject as the topic too and puts every message in one fixed container. It passes
     * no sender and no recipients, and attaches att only when it is not null. It returns the
     * stored copy, so topic cutting and body storage can be checked.
     */
    private MailMessage mail(String name, String subject, String body, FileInstance att) throws Exception {
        MailMessage m = new MailMessage();
        m.setID("test_mail://" + name + u);
        m.setName(name);
        m.setSubject(subject);
        m.setTopic(subject);
        m.setBodyText(body);
        m.setContainerID("MsgStore://Slips");
        Vector atts = new Vector();
        if (att != null) atts.add(att);
        mEM.fireEvent(new AddMailMessage(this, m, null, new Vector(), atts, false));
        return (MailMessage) query(m).get(0);
    }

    /**
     * Linear scan by ID; returns null when no noun in the collection has that ID.
     */
    private BaseNoun find(Collection nouns, String id) {
        for (Iterator i = nouns.iterator(); i.hasNext();) {
            BaseNoun n = (BaseNoun) i.next();
            if (id.equals(n.getID())) return n;
        }
        return null;
    }

    /** Mail folders are stored; a later folder does not keep the earlier one's EXPIRES. */
    public void testMailFolders() throws Exception {
        MailFolder a = new MailFolder(), b = new MailFolder();
        a.setID("test_folder://a" + u); a.setName("a"); a.setPath("/a/"); a.setExpires(new Date(7000000));
        b.setID("test_folder://b" + u); b.setName("b"); b.setPath("/b/");
        mEM.fireEvent(new AddEvent(this, a, false));
        mEM.fireEvent(new AddEvent(this, b, false));
        // Iterating by class returns every stored folder, including those from earlier runs, so
        // each folder is picked out by its ID.
        IterateNouns it = new IterateNouns(this, MailFolder.class);
        mEM.fireEvent(it);
        assertEquals(new Date(7000000), ((MailFolder) find(it.mOutNounList, a.getID())).getExpires());
        // b is added right after a, which has EXPIRES 7000000; b's EXPIRES must come back null,
        // not a's value.
        assertNull(((MailFolder) find(it.mOutNounList, b.getID())).getExpires());
    }

    /** RemoveAllNouns empties the database and leaves it usable. */
    public void testRemoveAllNouns() throws Exception {
        FileInstance f = file("gone");
        add(f);
        mEM.fireEvent(new RemoveAllNouns(this));
        // After RemoveAllNouns the query for f finds nothing, and adding the same f again must
        // still store it.
        assertEquals(0, query(f).size());
        assertEquals("gone", add(f).getName());
    }

    /** A value a noun lacks is stored as NULL, not as the previous noun's. */
    public void testUnsetValuesAreNull() throws Exception {
        // f1 sets every optional field and f2 sets none; f2 is stored right after f1, so any value
        // carried over from f1 would show up in the getters below.
        FileInstance f1 = file("full"), f2 = file("bare");
        f1.setCreationDate(new Date(2000000)); f1.setLastModified(new Date(3000000));
        f1.setCreator(new Integer(7)); f1.setFileType(new Integer(8));
        f1.setChecksum(new Long(99)); f1.setExpires(new Date(4000000));
        add(f1);
        FileInstance r = (FileInstance) add(f2);
        assertNull(r.getCreationDate()); assertNull(r.getLastModified()); assertNull(r.getCreator());
        assertNull(r.getFileType()); assertNull(r.getChecksum()); assertNull(r.getExpires());

        MailMessage m1 = new MailMessage();
        m1.setID("test_mail://dated" + u); m1.setName("dated"); m1.setSubject("dated"); m1.setTopic("dated");
        m1.setContainerID("MsgStore://Slips"); m1.setDate(new Date(5000000));
        m1.setSize(new Long(42)); m1.setExpires(new Date(6000000));
        // Fired directly with a null attachment list, where the mail helper passes a vector. This
        // makes m1, with its date, size and EXPIRES, the message stored just before m2.
        mEM.fireEvent(new AddMailMessage(this, m1, null, new Vector(), null, false));
        MailMessage m2 = mail("undated", "undated", null, null);
        assertNull(m2.getDate()); assertNull(m2.getSize()); assertNull(m2.getExpires());

        // Same pattern for people, with EXPIRES as the only optional value.
        Person p1 = new Person(), p2 = new Person();
        p1.setID("test_person://p1" + u); p1.setName("P One"); p1.setEmailAddress("p1@mail.example");
        p1.setExpires(new Date(8000000));
        p2.setID("test_person://p2" + u); p2.setName("P Two"); p2.setEmailAddress("p2@mail.example");
        add(p1);
        assertNull(((Person) add(p2)).getExpires());
    }

    /** The body keeps its last character. */
    public void testBodyKeepsLastCharacter() throws Exception {
        // A nine-character body and a one-character body must both come back whole; for "x" a lost
        // last character would leave an empty body.
        assertEquals("Body12345", mail("body", "body", "Body12345", null).getBodyText());
        assertEquals("x", mail("one", "one", "x", null).getBodyText());
    }

    /** A file that is a mail attachment can be deleted. */
    public void testDeleteAttachmentFile() throws Exception {
        FileInstance f = file("att"), g = file("att2");
        // Each file is stored as an attachment of its own message, so both are attachment files
        // when they are deleted.
        mail("withatt", "with att", "b", f);
        mail("withatt2", "with att2", "b", g);
        // f is deleted by its URL and class name, and g below by a QueryDeleteNouns template; the
        // two calls cover both deletion paths.
        mEM.fireEvent(new DeleteNounsByUrls(this, Collections.singleton(f.getID()), FileInstance.class.getName()));
        assertEquals(0, query(f).size());
        QueryDeleteNouns q = new QueryDeleteNouns(this);
        q.mInTemplateObject = g;
        mEM.fireEvent(q);
        assertEquals(0, query(g).size());
    }

    /** Only the re:/fw:/fwd: prefixes at the start of the subject are cut. */
    public void testTopics() throws Exception {
        // A colon later in the subject is kept: "Score: 5 to 3" is unchanged, but "Re: Score: 5 to
        // 3" becomes "Score: 5 to 3". Prefixes are matched without regard to case ("FW:") and
        // repeated prefixes are all cut: "Re: Fwd: lunch" becomes "lunch".
        assertEquals("Score: 5 to 3", mail("score", "Score: 5 to 3", "b", null).getTopic());
        assertEquals("Before: the meeting", mail("before", "Before: the meeting", "b", null).getTopic());
        assertEquals("Score: 5 to 3", mail("rescore", "Re: Score: 5 to 3", "b", null).getTopic());
        assertEquals("lunch", mail("fwlunch", "FW: lunch", "b", null).getTopic());
        assertEquals("lunch", mail("refwdlunch", "Re: Fwd: lunch", "b", null).getTopic());
        assertEquals("lunch", mail("fwdlunch", "Fwd: lunch", "b", null).getTopic());
    }

    /** HasDocument relates a conversation to the attachment's SD_Document, both ways. */
    public void testRelatedDocuments() throws Exception {
        FileInstance f = file("reldoc");
        // The subject "Related " + u is the conversation ID that the source lookup below uses.
        mail("rel", "Related " + u, "b", f);
        GetRelatedNouns g = new GetRelatedNouns(this);
        g.mInRelationType = HasDocument.class.getName();
        // The document's URL is derived from the file's URL, so the lookup starts from the
        // document and must find the conversation.
        g.mInTargetNounID = URLGenerator.generateDocURLFromFileURL(f.getID());
        mEM.fireEvent(g);
        assertEquals("Related " + u, ((BaseNoun) g.mOutNounList.get(0)).getName());
        // The same event is fired again in the other direction: from the conversation to the
        // document.
        g.mInTargetNounID = null;
        g.mInSourceNounID = "Related " + u;
        mEM.fireEvent(g);
        assertEquals(URLGenerator.generateDocURLFromFileURL(f.getID()), ((BaseNoun) g.mOutNounList.get(0)).getID());
    }

    /** The conversations of a person whose name is all blanks are looked up once, not for ever. */
    public void testBlankNamedPersonHasNoConversations() throws Exception {
        Person p = new Person();
        p.setID("test_person://blank" + u);
        p.setName("   ");
        final GetConversationsForNoun g = new GetConversationsForNoun(this, p);
        // Runs the lookup on its own thread so that a lookup that never returns fails the test
        // after 20 seconds instead of hanging it. The thread is a daemon so a stuck lookup does
        // not keep the JVM alive, and EventException is swallowed because only termination is
        // tested.
        Thread lookup = new Thread() {
            public void run() {
                try {
                    mEM.fireEvent(g);
                } catch (EventException e) {
                }
            }
        };
        lookup.setDaemon(true);
        lookup.start();
        lookup.join(20000);
        assertFalse(lookup.isAlive());
    }

    /** A file related in a second way keeps the first. */
    public void testFileKeepsEachWayItIsRelated() {
        FileInstance f = file("ways");
        f.addRelation("Attachment");
        f.addRelation("Similar Name");
        f.addRelation("Attachment");
        // The second "Attachment" adds nothing: each way is listed once, in the order first added,
        // joined by ", ".
        assertEquals("Attachment, Similar Name", f.getRelation());
    }

    /** When one of two users releases the storage manager, the initial legend noun is still found. */
    public void testInitialLegendNounAfterOneUserReleases() throws Exception {
        // Releases the manager once while setUp still holds its own use of it; the event below
        // must still be answered.
        JDBCStorageManager.getJDBCMgrSingleton().releaseJDBCStorageMgr();
        MailMessage m = new MailMessage();
        m.setID("test_mail://newest" + u); m.setName("newest"); m.setSubject("newest"); m.setTopic("newest");
        // Dated now, while the other messages in these tests are undated or have dates in 1970, so
        // m is expected as the initial legend noun.
        m.setContainerID("MsgStore://Slips"); m.setDate(new Date());
        mEM.fireEvent(new AddMailMessage(this, m, null, new Vector(), null, false));
        GetInitialLegendNoun g = new GetInitialLegendNoun(this);
        mEM.fireEvent(g);
        assertEquals(m.getID(), g.getLegendNoun().getID());
    }

    /** A relation of a second type between the same two nouns is stored too. */
    public void testSecondRelationTypeBetweenTheSameNouns() throws Exception {
        mail("typed", "Typed " + u, "b", null);
        Person p = new Person();
        p.setID("test_person://typed" + u); p.setName("Typed Person"); p.setEmailAddress("typed@mail.example");
        add(p);
        Conversation c = new Conversation();
        c.setID("Typed " + u);
        // Both relations join the same conversation and person; they are fired one after the
        // other, so a second type between the same pair must not be dropped.
        BaseRelation[] relations = { new HasInstance(), new HasPeople() };
        for (int i = 0; i < relations.length; i++) {
            relations[i].define(c, p);
            AddRelationEvent e = new AddRelationEvent(this);
            e.mRelationToAdd = relations[i];
            mEM.fireEvent(e);
        }
        GetRelatedNouns g = new GetRelatedNouns(this);
        g.mInRelationType = HasPeople.class.getName();
        g.mInSourceNounID = c.getID();
        mEM.fireEvent(g);
        // Exactly one HasPeople result, and it is p.
        assertEquals(1, g.mOutNounList.size());
        assertEquals(p.getID(), ((BaseNoun) g.mOutNounList.get(0)).getID());
    }
}
