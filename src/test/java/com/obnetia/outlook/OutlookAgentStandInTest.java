/*
 * Writes a store folder of .eml messages, starts the local brain with outlook.store pointing at
 * it, and in the shared setUp does the client's setup over XML-RPC and runs one troll to
 * completion. The tests then check the agent's listing and folders, the stored messages, people
 * and conversation, sync of added and deleted mail, the full body, opening, and the local-only
 * check of the Outlook servlet. setUp and tearDown run once around all tests, so every test reads
 * the state this single troll and its later syncs leave.
 */
package com.obnetia.outlook;

import com.obnetia.LocalBrainServer;
import com.obnetia.agent.Agent;

import static com.obnetia.LocalBrainServer.rpc;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * The Outlook agent of the started local brain over the Outlook stand-in's store folder,
 * driven as the client drives it: its page, then XML-RPC.
 */
public class OutlookAgentStandInTest extends TestCase {

    /**
     * Relative to basedir; made absolute only when passed to the server.
     */
    static final File kStore = new File(System.getProperty("basedir", "."), "target/outlook-store");
    static final String kAgent = "agent:com.obnetia.outlook.OutlookAgent";
    /**
     * With the three named messages, the troll is expected to report 80 + 3 = 83 items.
     */
    static final int kFiller = 80;

    /** The progress getStatus showed while the troll ran */
    static Vector sProgress = new Vector();

    public OutlookAgentStandInTest(String name) {
        super(name);
    }

    public static Test suite() {
        return new TestSetup(new TestSuite(OutlookAgentStandInTest.class)) {
            protected void setUp() throws Exception {
                LocalBrainServer.wipe(kStore);
                LocalBrainServer.wipe();
                // The to value carries a second header line, so this message also names a Cc
                // recipient, whom the Person checks expect as a stored person.
                write("Inbox/1.eml", "\"Ann Lee\" <ann@example.com>", "Bob Ray <bob@example.com>\nCc: carl@example.com", "Budget plan", "Here is the budget.\n");
                write("Inbox/2.eml", "Bob Ray <bob@example.com>", "Ann Lee <ann@example.com>", "Re: Budget plan", "Looks good.\n");
                write("Sent/1.eml", "Ann Lee <ann@example.com>", "Dan <dan@example.com>", "Lunch", "Noon?\n");
                for (int i = 0; i < kFiller; i++)
                    write("Sent/f" + i + ".eml", "Ann Lee <ann@example.com>", "Eve <eve@example.com>", "Note " + i, "n\n");
                LocalBrainServer.start("-Doutlook.store=" + kStore.getAbsolutePath());
                // the client's setup, then the troll it starts
                rpc("setAgentProperty", new Object[] { kAgent, "TrollProfile", rpc("getAgentProperty", new Object[] { kAgent, "Profiles" }) });
                rpc("setAgentProperty", new Object[] { kAgent, "SetupCompletedSuccessfully", Boolean.TRUE });
                rpc("setAgentTaskState", new Object[] { kAgent, "troll", new Integer(Agent.START_TASK) });
                // Polls without sleeping, up to 3000 times, until TrollComplete is true, appending
                // each getStatus answer so progress fields can be searched later.
                for (int i = 0; i < 3000 && !Boolean.TRUE.equals(rpc("getAgentProperty", new Object[] { kAgent, "TrollComplete" })); i++)
                    sProgress.addAll((Vector) rpc("getStatus", new Object[0]));
            }
            protected void tearDown() throws Exception {
                LocalBrainServer.stop();
            }
        };
    }

    /**
     * Writes From, To, Subject and Date headers, a blank line, then the body, as UTF-8.
     */
    static File write(String path, String from, String to, String subject, String body) throws Exception {
        File f = new File(kStore, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("From: " + from + "\nTo: " + to + "\nSubject: " + subject
                + "\nDate: Mon, 3 Jun 2002 10:15:00 -0700\n\n" + body).getBytes("UTF-8"));
        return f;
    }

    static Hashtable noun(String type, String url) {
        Hashtable noun = new Hashtable();
        noun.put("Type", type);
        noun.put("URL", url);
        return noun;
    }

    /**
     * Boolean.TRUE.equals makes a null or non-Boolean answer count as not existing.
     */
    static boolean exists(String type, String url) throws Exception {
        return Boolean.TRUE.equals(rpc("doesNounExist", new Object[] { noun(type, url) }));
    }

    /**
     * Polls the log up to 100 times, 100 ms apart (10 s), and checks once more after the last
     * wait.
     */
    static boolean logged(String text) throws Exception {
        for (int i = 0; i < 100 && LocalBrainServer.log("SixDegrees.log").indexOf(text) < 0; i++)
            Thread.sleep(100);
        return LocalBrainServer.log("SixDegrees.log").indexOf(text) >= 0;
    }

    public void testLoadOutlookAgentReturnsToTheTestPage() throws Exception {
        assertTrue(LocalBrainServer.get("/outlook/test/load_outlook_agent").indexOf("Location: http://localhost:15153/sixdegrees/test") > 0);
        assertTrue(LocalBrainServer.mStatus, LocalBrainServer.mStatus.indexOf(" 302") > 0);
        LocalBrainServer.request("127.0.0.2", "GET", "/outlook/test/load_outlook_agent", null);
        assertTrue(LocalBrainServer.mStatus, LocalBrainServer.mStatus.indexOf(" 403") > 0);
    }

    public void testAgentIsListedWithTheStoreAsItsProfile() throws Exception {
        assertTrue(((Vector) rpc("getEmailAgents", new Object[0])).contains(kAgent));
        assertEquals("outlook-store", rpc("getAgentProperty", new Object[] { kAgent, "Profiles" }));
        // Each folder is one entry ended by ';', its three parts split by '#', the middle one the
        // folder's path under the store folder's name.
        assertEquals("Inbox#outlook-store/Inbox#Inbox;Sent#outlook-store/Sent#Sent;", rpc("getAgentProperty", new Object[] { kAgent, "TrollFolders" }));
    }

    public void testTrollStoresEveryMessageWithItsPeopleAndConversation() throws Exception {
        assertEquals(Boolean.TRUE, rpc("getAgentProperty", new Object[] { kAgent, "TrollComplete" }));
        // The collected progress must include the total of 83 and at least one current count,
        // proving status was reported during the troll.
        assertTrue(sProgress.toString(), sProgress.toString().indexOf("MaxItemCount=" + (kFiller + 3)) > 0);
        assertTrue(sProgress.toString(), sProgress.toString().indexOf("CurItemCount=") > 0);
        assertTrue(exists("MailMessage", "outlook:/Inbox/1.eml") && exists("MailMessage", "outlook:/Inbox/2.eml"));
        for (int i = 0; i < kFiller; i++)
            assertTrue(exists("MailMessage", "outlook:/Sent/f" + i + ".eml"));
        Hashtable message = (Hashtable) rpc("getNoun", new Object[] { noun("MailMessage", "outlook:/Inbox/1.eml") });
        // Message URLs are outlook:/ plus the path in the store folder; the container is the
        // folder part, and Sender holds the display name from the From header.
        assertEquals("outlook:/Inbox", message.get("ContainerURL"));
        assertEquals("Ann Lee", message.get("Sender"));
        assertTrue(exists("Person", "smtp:ann@example.com") && exists("Person", "smtp:bob@example.com") && exists("Person", "smtp:carl@example.com"));
        // Both Inbox messages share this subject, the second with a Re: prefix, and the
        // conversation is looked up by it.
        assertTrue(exists("Conversation", "Budget plan"));
    }

    public void testNewMailIsStoredByTheSync() throws Exception {
        // Waits until a limited sync has run once, so the new message below can only be picked up
        // by a later sync; polling then allows up to 90 s.
        assertTrue(logged("Finished Limited Sync Troll"));
        write("Inbox/3.eml", "Dan <dan@example.com>", "Ann Lee <ann@example.com>", "Late news", "Later.\n");
        for (int i = 0; i < 90 && !exists("MailMessage", "outlook:/Inbox/3.eml"); i++)
            Thread.sleep(1000);
        assertTrue(exists("MailMessage", "outlook:/Inbox/3.eml"));
    }

    public void testDeletedMailIsRemovedBySyncNoun() throws Exception {
        assertTrue(exists("MailMessage", "outlook:/Sent/1.eml"));
        // The file is removed first, so syncNoun finds the message gone from the store and must
        // delete its noun.
        new File(kStore, "Sent/1.eml").delete();
        Vector urls = new Vector();
        urls.add("outlook:/Sent/1.eml");
        rpc("syncNoun", new Object[] { urls });
        assertFalse(exists("MailMessage", "outlook:/Sent/1.eml"));
    }

    public void testFullNounGivesTheBody() throws Exception {
        // The body is everything after the blank line that ends the headers, trailing newline
        // included.
        assertEquals("Looks good.\n", ((Hashtable) rpc("getFullNoun", new Object[] { noun("MailMessage", "outlook:/Inbox/2.eml") })).get("BodyText"));
    }

    public void testOpenReachesTheStandIn() throws Exception {
        rpc("openNoun", new Object[] { noun("MailMessage", "outlook:/Inbox/2.eml") });
        assertTrue(logged("would open the mail message outlook:/Inbox/2.eml"));
        Hashtable person = noun("Person", "smtp:bob@example.com");
        person.put("Name", "Bob Ray");
        // A person is opened from its smtp URL with Name added, and the log line must show both.
        rpc("openNoun", new Object[] { person });
        assertTrue(logged("would open the contact Bob Ray <smtp:bob@example.com>"));
    }
}
