/*
 * Calls each group of XML-RPC methods on a local brain that is wiped and started once for the
 * whole suite. Nouns are passed as Hashtables keyed by Type, URL and Name plus any type-specific
 * keys; the helpers build them so that the same name always gives the same URL. All tests share
 * one database, so each test uses names of its own. legendOf depends on server state: it sets the
 * active noun and then fetches the legend for it. fault reads the fault table of a raw call so
 * that error ids can be checked.
 */
package com.obnetia.xmlrpc;

import com.obnetia.LocalBrainServer;
import com.obnetia.agent.Agent;

import static com.obnetia.LocalBrainServer.rpc;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Each call group of the XML-RPC service, posted to the started local brain.
 */
public class LocalBrainRPCTest extends TestCase {

    public LocalBrainRPCTest(String name) {
        super(name);
    }

    public static Test suite() {
        return new TestSetup(new TestSuite(LocalBrainRPCTest.class)) {
            protected void setUp() throws Exception {
                // The wipe runs before the start, so the suite begins with the database it clears.
                LocalBrainServer.wipe();
                LocalBrainServer.start("");
            }
            protected void tearDown() throws Exception {
                LocalBrainServer.stop();
            }
        };
    }

    /** The fault table a LocalBrainRPCInterface call answers */
    private static Hashtable fault(String method, Object[] params) throws Exception {
        // Uses the full method name with LocalBrainServer.call, whose answer is cast to a
        // Hashtable; the "fault" entry is null when the call succeeded.
        return (Hashtable) ((Hashtable) LocalBrainServer.call("LocalBrainRPCInterface." + method, params)).get("fault");
    }

    static Hashtable noun(String type, String url, String name) {
        Hashtable noun = new Hashtable();
        noun.put("Type", type);
        noun.put("URL", url);
        noun.put("Name", name);
        return noun;
    }

    static Hashtable person(String name) {
        Hashtable person = noun("Person", "smtp:" + name + "@example.com", name);
        person.put("EmailAddress", name + "@example.com");
        return person;
    }

    /**
     * The name is the subject, the date is now, and every message goes in the container
     * "outlook:/inbox".
     */
    static Hashtable message(String url, String subject, String body) {
        Hashtable message = noun("MailMessage", url, subject);
        message.put("Subject", subject);
        message.put("Date", new Date());
        message.put("BodyText", body);
        message.put("ContainerURL", "outlook:/inbox");
        return message;
    }

    /**
     * Expects a Vector of noun tables and throws ClassCastException on any other answer.
     */
    private static Vector urls(Object nouns) {
        Vector urls = new Vector();
        for (int i = 0; i < ((Vector) nouns).size(); i++)
            urls.add(((Hashtable) ((Vector) nouns).get(i)).get("URL"));
        return urls;
    }

    /**
     * Two calls in order: the legend returned is the one for whichever noun was made active last.
     */
    private static Hashtable legendOf(Hashtable noun) throws Exception {
        rpc("setActiveNoun", new Object[] {noun});
        return (Hashtable) rpc("getFullLegendData", new Object[0]);
    }

    public void testNounsAreStoredFoundModifiedAndRemoved() throws Exception {
        Hashtable file = noun("FileInstance", "file:///tmp/nouns/plan.doc", "plan.doc");
        file.put("Path", "/tmp/nouns/plan.doc");
        rpc("addNoun", new Object[] {file, Boolean.FALSE});
        assertEquals("plan.doc", ((Hashtable) rpc("getNoun", new Object[] {file})).get("Name"));
        assertEquals("/tmp/nouns/plan.doc", ((Hashtable) rpc("findNoun", new Object[] {file})).get("Path"));
        assertTrue(urls(rpc("findNouns", new Object[] {noun("FileInstance", "file:///tmp/nouns/plan.doc", "plan.doc")})).contains("file:///tmp/nouns/plan.doc"));
        assertEquals("plan.doc", rpc("getNounProperty", new Object[] {file, "Name"}));
        file.put("Name", "plan-2.doc");
        // modifyNoun takes the old URL and the changed table; only the name differs.
        rpc("modifyNoun", new Object[] {"file:///tmp/nouns/plan.doc", file});
        assertEquals("plan-2.doc", ((Hashtable) rpc("getFullNoun", new Object[] {file})).get("Name"));
        rpc("removeNoun", new Object[] {file});
        assertEquals(Boolean.FALSE, rpc("doesNounExist", new Object[] {file}));

        Hashtable trashed = person("trashed");
        rpc("addNoun", new Object[] {trashed, Boolean.FALSE});
        rpc("moveNounToTrash", new Object[] {trashed});
        // Trashing does not remove the noun at once, so this polls every 250 ms, up to 20 times (5
        // seconds).
        for (int i = 0; i < 20 && Boolean.TRUE.equals(rpc("doesNounExist", new Object[] {trashed})); i++)
            Thread.sleep(250);
        assertEquals(Boolean.FALSE, rpc("doesNounExist", new Object[] {trashed}));
    }

    public void testFindNounAddsANewNounAndFindNounsListsAllPeople() throws Exception {
        // wes was never added: findNoun must answer the noun itself, and doesNounExist must then
        // report it as stored.
        assertEquals("smtp:wes@example.com", ((Hashtable) rpc("findNoun", new Object[] {person("wes")})).get("URL"));
        assertEquals(Boolean.TRUE, rpc("doesNounExist", new Object[] {person("wes")}));
        rpc("addNoun", new Object[] {person("xia"), Boolean.FALSE});
        // A template with only Type matches every person.
        Hashtable everyone = new Hashtable();
        everyone.put("Type", "Person");
        Vector people = urls(rpc("findNouns", new Object[] {everyone}));
        assertTrue(people.toString(), people.contains("smtp:wes@example.com") && people.contains("smtp:xia@example.com"));
    }

    public void testRemoveAllNounsLeavesAnEmptyWorkingDatabase() throws Exception {
        rpc("addNoun", new Object[] {person("before"), Boolean.FALSE});
        rpc("removeAllNouns", new Object[0]);
        assertEquals(Boolean.FALSE, rpc("doesNounExist", new Object[] {person("before")}));
        rpc("addNoun", new Object[] {person("after"), Boolean.FALSE});
        assertEquals(Boolean.TRUE, rpc("doesNounExist", new Object[] {person("after")}));
    }

    public void testTrashDeletesANounOnceItHasExpired() throws Exception {
        Hashtable expired = person("expired");
        // One person expired a minute ago and the other expires in an hour; both go to the trash.
        expired.put("Expires", new Date(System.currentTimeMillis() - 60000));
        Hashtable later = person("later");
        later.put("Expires", new Date(System.currentTimeMillis() + 3600000));
        rpc("addNoun", new Object[] {expired, Boolean.FALSE});
        rpc("addNoun", new Object[] {later, Boolean.FALSE});
        rpc("moveNounToTrash", new Object[] {later});
        rpc("moveNounToTrash", new Object[] {expired});
        // Polls every 500 ms, up to 140 times (70 seconds), which spans more than one of the
        // once-a-minute checks.
        for (int i = 0; i < 140 && Boolean.TRUE.equals(rpc("doesNounExist", new Object[] {expired})); i++)
            Thread.sleep(500); // the can is checked once a minute
        assertEquals(Boolean.FALSE, rpc("doesNounExist", new Object[] {expired}));
        // The person not yet expired must still be there after the expired one is deleted.
        assertEquals(Boolean.TRUE, rpc("doesNounExist", new Object[] {later}));
    }

    public void testMailMessageIsStoredWithItsPeopleAndWholeBody() throws Exception {
        Hashtable attachment = noun("FileInstance", "outlook:/mail1/budget.xls", "budget.xls");
        attachment.put("Path", "budget.xls");
        // Parameters in order: message, sender, recipients, attachments, flag.
        rpc("addMailMessage", new Object[] {message("outlook:/mail1", "Re: Budget", "Body12345"),
            person("alice"), new Vector(java.util.Arrays.asList(new Object[] {person("bob")})),
            new Vector(java.util.Arrays.asList(new Object[] {attachment})), Boolean.FALSE});
        Hashtable stored = (Hashtable) rpc("getFullNoun", new Object[] {noun("MailMessage", "outlook:/mail1", "Re: Budget")});
        assertEquals("Body12345", stored.get("BodyText"));
        // The topic drops the "Re: " from the subject "Re: Budget".
        assertEquals("Budget", stored.get("Topic"));
        // Alice is the sender, so her legend must list the recipient, the message and the
        // attachment.
        Hashtable legend = legendOf(person("alice"));
        assertTrue(urls(legend.get("People")).contains("smtp:bob@example.com"));
        assertTrue(urls(legend.get("Messages")).contains("outlook:/mail1"));
        assertTrue(urls(legend.get("Files")).contains("outlook:/mail1/budget.xls"));
    }

    public void testRelationsAreReturnedByTheLegend() throws Exception {
        // dan sends a message with the subject "Plans"; the conversation below uses that subject
        // as its URL.
        rpc("addMailMessage", new Object[] {message("outlook:/mail2", "Plans", "x"), person("dan"),
            new Vector(), new Vector(), Boolean.FALSE});
        rpc("addNoun", new Object[] {person("carol"), Boolean.FALSE});
        rpc("addNoun", new Object[] {person("erin"), Boolean.FALSE});
        Hashtable conversation = noun("Conversation", "Plans", "Plans");
        Hashtable hasPeople = new Hashtable();
        hasPeople.put("type", "HasPeople");
        // The relation is passed as a table holding its type name, once for a single person and
        // once for a vector of people.
        rpc("establishRelationship", new Object[] {conversation, hasPeople, person("carol")});
        rpc("establishRelationships", new Object[] {conversation, hasPeople,
            new Vector(java.util.Arrays.asList(new Object[] {person("erin")}))});
        // carol and erin must reach dan's legend through the conversation they now share with him.
        Vector people = urls(legendOf(person("dan")).get("People"));
        assertTrue(people.contains("smtp:carol@example.com") && people.contains("smtp:erin@example.com"));
    }

    public void testLegendOfTheActiveNounAndMoreLegendData() throws Exception {
        for (int i = 0; i < 12; i++)
            rpc("addMailMessage", new Object[] {message("outlook:/frank" + i, "Topic " + i, "x"), person("frank"),
                new Vector(java.util.Arrays.asList(new Object[] {person("gina")})), new Vector(), Boolean.FALSE});
        Hashtable legend = legendOf(person("frank"));
        assertEquals("smtp:frank@example.com", ((Hashtable) legend.get("ActiveNoun")).get("URL"));
        assertTrue(urls(legend.get("People")).contains("smtp:gina@example.com"));
        assertTrue(((Double) legend.get("MessageSignalBar")).doubleValue() > 0);
        int shown = ((Vector) legend.get("Messages")).size();
        // With 12 messages from frank, the first legend must show some but fewer than 12; the
        // HasMoreData value is handed back to getMoreLegendData to get more.
        assertTrue(shown > 0 && shown < 12);
        Hashtable more = (Hashtable) rpc("getMoreLegendData", new Object[] {legend.get("HasMoreData")});
        assertTrue(((Vector) more.get("Messages")).size() > 0);
    }

    public void testAgentPropertiesTasksAndPlugins() throws Exception {
        // The URL of the datastore agent, which must be among the plugins.
        String agent = "agent:com.obnetia.sixdegrees.datastore";
        assertTrue(urls(rpc("getPlugins", new Object[0])).contains(agent));
        rpc("setAgentProperty", new Object[] {agent, "Colour", "blue"});
        assertEquals("blue", rpc("getAgentProperty", new Object[] {agent, "Colour"}));
        // Starting the agent's troll task must answer TRUE.
        assertEquals(Boolean.TRUE, rpc("setAgentTaskState", new Object[] {agent, "troll", new Integer(Agent.START_TASK)}));
        assertTrue(rpc("getStatus", new Object[0]) instanceof Vector);
        assertTrue(rpc("getEmailAgents", new Object[0]) instanceof Vector);
        assertTrue(rpc("getFilesystemAgents", new Object[0]) instanceof Vector);
    }

    public void testSignalCatcherIsRegisteredAndRemoved() throws Exception {
        Hashtable registered = (Hashtable) rpc("registerSignalCatcher", new Object[] {"com.obnetia.xmlrpc.MacSignalThrower", new Hashtable()});
        // Removing the thrower with the table that registration answered must return that table's
        // "ThrowerId.tmp" value.
        assertEquals(registered.get("ThrowerId.tmp"), rpc("removeSignalCatcher", new Object[] {registered}));
        // An unknown thrower class gives the fault id classNotFound, and removing with an empty
        // table gives noThrower.
        assertEquals("classNotFound",
            ((Hashtable) fault("registerSignalCatcher", new Object[] {"com.example.NoThrower", new Hashtable()}).get("previous_error")).get("id"));
        assertEquals("noThrower", ((Hashtable) fault("removeSignalCatcher", new Object[] {new Hashtable()}).get("previous_error")).get("id"));
    }

    public void testGetShowsTheRequestAndTheGuardRefusesOtherAddresses() throws Exception {
        // A plain GET on the RPC endpoint answers a page describing the request, which includes
        // the servlet path.
        assertTrue(LocalBrainServer.get("/XMLRPC/RPC").indexOf("Servlet Path: /RPC") > 0);
        String refused = LocalBrainServer.request("127.0.0.2", "GET", "/XMLRPC/RPC", null);
        assertTrue(LocalBrainServer.mStatus.indexOf(" 403") > 0);
        assertTrue(refused.indexOf("<!-- End: page title -->") > 0 && refused.indexOf("You are not authorized") > 0);
    }

    public void testHarmlessMistakesAnswerTheCodesFault() throws Exception {
        // Conversation is not a type findNoun accepts; the fault carries both an id and a default
        // message.
        Hashtable badType = fault("findNoun", new Object[] {noun("Conversation", "x", "x")});
        assertEquals("badNounType", badType.get("id"));
        assertEquals("Unknown noun type in findNoun()", badType.get("default_string"));
    }

    public void testEchoAndSerialNumberAndPersistentPropertyKeptAcrossShutdown() throws Exception {
        // Echo.echo answers its parameters as a Vector.
        Vector echoed = (Vector) LocalBrainServer.call("Echo.echo", new Object[] {"hello", new Integer(7)});
        assertEquals("hello", echoed.get(0));
        rpc("setSerialNumber", new Object[] {"SD-2002-0001"});
        // The value is set through setPersistentAgentProperty, which is what must survive the
        // restart below.
        rpc("setPersistentAgentProperty", new Object[] {"agent:com.obnetia.sixdegrees.datastore", "Kept", new Integer(42)});
        // Polls every 500 ms, up to 60 times (30 seconds), for the server to go down, then starts
        // it again without a wipe so that the stored values can be read back.
        rpc("shutdownLocalBrain", new Object[] {new Integer(15154)});
        for (int i = 0; i < 60 && LocalBrainServer.isUp(); i++)
            Thread.sleep(500);
        assertFalse(LocalBrainServer.isUp());
        LocalBrainServer.start("");
        assertEquals("SD-2002-0001", rpc("getSerialNumber", new Object[0]));
        assertEquals(new Integer(42), rpc("getPersistentAgentProperty", new Object[] {"agent:com.obnetia.sixdegrees.datastore", "Kept"}));
    }
}
