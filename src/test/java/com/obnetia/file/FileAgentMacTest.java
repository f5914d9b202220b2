/*
 * Builds a home folder under target/filehome, starts the local brain once with user.home pointing
 * at it, drives trolls through the /file/file pages and checks the stored files over XML-RPC.
 * TestSetup runs setUp and tearDown once around all tests, so they share one server, log and
 * store; each test that needs stored files runs troll(true) itself.
 */
package com.obnetia.file;

import com.obnetia.LocalBrainServer;

import static com.obnetia.LocalBrainServer.rpc;
import com.obnetia.sixdegrees.URL.URLGenerator;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Vector;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * The file agent (FileAgentMac) and the /file pages of the started local brain,
 * trolling a home folder made under target/.
 */
public class FileAgentMacTest extends TestCase {

    /**
     * Made absolute so the -Duser.home value passed at start names this folder whatever the
     * server's working folder is.
     */
    static final File kHome = new File(System.getProperty("basedir", "."), "target/filehome").getAbsoluteFile();

    public FileAgentMacTest(String name) {
        super(name);
    }

    public static Test suite() {
        return new TestSetup(new TestSuite(FileAgentMacTest.class)) {
            protected void setUp() throws Exception {
                LocalBrainServer.wipe(kHome);
                write("docs/a.txt", "hello");
                write("docs/b.txt", "world!!");
                // Its folder name starts with a dot; the first test expects c.txt never to be
                // stored.
                write(".hidden/c.txt", "x");
                for (int i = 0; i < 2000; i++) // a troll long enough to be seen and stopped
                    write("many/f" + i, "");
                // The data folder is wiped after the files are written, so no nouns from an
                // earlier run make a troll look complete.
                LocalBrainServer.wipe(LocalBrainServer.dataDir());
                start();
            }
            protected void tearDown() throws Exception {
                LocalBrainServer.stop();
            }
        };
    }

    static void write(String name, String text) throws Exception {
        File f = new File(kHome, name);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** Starts the local brain with the home folder */
    static void start() throws Exception {
        LocalBrainServer.start("-Duser.home=" + kHome);
    }

    /**
     * With limit -1, split keeps trailing empty parts, so the result is occurrences plus one; a
     * log holding the text twice gives 3, and callers only compare two counts.
     */
    static int count(String text) throws Exception {
        return LocalBrainServer.log("SixDegrees.log").split(text, -1).length;
    }

    static String page(String path) throws Exception {
        return LocalBrainServer.get("/file/file" + path);
    }


    static boolean trolled() throws Exception {
        return Boolean.TRUE.equals(rpc("getAgentProperty", new Object[] { "agent:com.obnetia.file.FileAgent", "TrollComplete" }));
    }

    /** Starts a troll; waits until it is done when asked to. */
    static void troll(boolean wait) throws Exception {
        // The trollstart page must redirect to trollstatus; with wait set, this polls every 250
        // ms, up to 120 times (30 s), until TrollComplete is true and no task is listed.
        assertTrue(page("/trollstart").indexOf("Location: http://localhost:15153/file/file/trollstatus") > 0);
        for (int i = 0; wait && i < 120 && !(trolled() && page("/trollstatus").indexOf("No tasks currently") > 0); i++)
            Thread.sleep(250);
    }

    static Hashtable noun(String name) throws Exception {
        Hashtable noun = new Hashtable();
        noun.put("Type", "com.obnetia.sixdegrees.nouns.FileInstance");
        // Built from a path under kHome, so lookups hit the nouns the troll stored for those
        // files.
        noun.put("URL", URLGenerator.generateFileURL(new File(kHome, name).getPath()));
        return noun;
    }

    public void testTrollShowsProgressAndStoresTheHomeFiles() throws Exception {
        troll(false);
        String status = "";
        // Polls up to 100 times, 20 ms apart, until CurItemCount appears, which the agent sets
        // only once it is adding files.
        for (int i = 0; i < 100 && status.indexOf("CurItemCount") < 0; i++, Thread.sleep(20))
            status = page("/trollstatus");
        // 2002 is the two docs files plus the 2000 empty files in many; c.txt under .hidden is not
        // counted.
        assertTrue(status, status.indexOf("TaskId   :   troll") > 0 && status.indexOf("MaxItemCount   :   2002") > 0);
        assertTrue(status, status.indexOf("ElapsedTime   :   -") < 0);
        troll(true);
        assertTrue(page("/trollstatus").indexOf("No tasks currently being worked on") > 0);
        Hashtable a = (Hashtable) rpc("getNoun", new Object[] { noun("docs/a.txt") });
        assertEquals(new File(kHome, "docs/a.txt").getPath(), a.get("Path"));
        assertEquals("a.txt", a.get("Name"));
        assertEquals("5", a.get("Size:long"));
        assertNotNull(a.get("LastModified"));
        assertNotNull(a.get("CreationDate"));
        assertEquals(Boolean.FALSE, rpc("doesNounExist", new Object[] { noun(".hidden/c.txt") }));
    }

    public void testTrollStopStopsATrollAndWithNoneShowsTheStatus() throws Exception {
        troll(false);
        for (int i = 0; i < 100 && page("/trollstatus").indexOf("CurItemCount") < 0; i++)
            Thread.sleep(20);
        // Stops the troll mid-add, then waits up to 40 × 250 ms = 10 s for the status page to
        // empty; TrollComplete stays false, and a second stop with no troll running still
        // redirects.
        assertTrue(page("/trollstop").indexOf("Location: http://localhost:15153/file/file/trollstatus") > 0);
        for (int i = 0; i < 40 && page("/trollstatus").indexOf("No tasks currently") < 0; i++)
            Thread.sleep(250);
        assertFalse(trolled());
        assertTrue(page("/trollstop").indexOf("Location: http://localhost:15153/file/file/trollstatus") > 0);
    }

    public void testSyncStoresAFileAddedLater() throws Exception {
        troll(true);
        // Written after the troll completed, so only a sync can store it.
        write("docs/later.txt", "later");
        // the sync runs every two minutes and when the agent starts after a complete troll
        LocalBrainServer.stop();
        // A troll has completed, so the new agent's constructor schedules the sync at once;
        // getNoun is then polled up to 40 times, 250 ms apart.
        start();
        Object later = null;
        for (int i = 0; i < 40 && later == null; i++, Thread.sleep(250))
            later = rpc("getNoun", new Object[] { noun("docs/later.txt") });
        assertEquals("later.txt", ((Hashtable) later).get("Name"));
    }

    public void testActiveFileGivesItsSiblingsAndOpens() throws Exception {
        troll(true);
        rpc("setActiveNoun", new Object[] { noun("docs/a.txt") });
        Vector files = (Vector) ((Hashtable) rpc("getFullLegendData", new Object[0])).get("Files");
        assertTrue(files.toString(), files.toString().matches("(?s).*Name=b.txt.*") && files.toString().indexOf("In Folder: docs") > 0);
        // Counting before and after openNoun keeps earlier opens out; the half-second sleep lets
        // the open be logged.
        int opened = count("wants to open a SYSTEM FILE");
        rpc("openNoun", new Object[] { rpc("getNoun", new Object[] { noun("docs/a.txt") }) });
        Thread.sleep(500);
        assertTrue(count("wants to open a SYSTEM FILE") > opened);
    }

    public void testMemoryPage() throws Exception {
        assertTrue(page("/memory").indexOf("<h3>Java Virtual Machine Usage:</h3>") > 0);
    }
}
