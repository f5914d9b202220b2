/*
 * Starts the local brain once for the whole suite, requests pages under /sixdegrees as a browser
 * would, and checks the raw text that comes back. That text includes the response headers, which
 * is why the Content-Type checks pass. Some tests also read SixDegrees.log. All tests share one
 * server and one log, so a test can see log lines and error reports left by the tests before it.
 */
package com.obnetia.sixdegrees.servlet;

import com.obnetia.LocalBrainServer;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * The /sixdegrees pages of the started local brain, as a user opens them.
 */
public class FFServletPagesTest extends TestCase {

    public FFServletPagesTest(String name) {
        super(name);
    }

    /**
     * TestSetup runs setUp once before all the tests and tearDown once after them; running one
     * test method without suite() skips starting the server.
     */
    public static Test suite() {
        return new TestSetup(new TestSuite(FFServletPagesTest.class)) {
            protected void setUp() throws Exception {
                LocalBrainServer.start("");
            }
            protected void tearDown() throws Exception {
                LocalBrainServer.stop();
            }
        };
    }

    /**
     * Adds the /sixdegrees prefix, so get("/about") requests "/sixdegrees/about".
     */
    private static String get(String path) throws Exception {
        return LocalBrainServer.get("/sixdegrees" + path);
    }

    public void testStartAnnouncesTheLocalBrain() throws Exception {
        String log = LocalBrainServer.log("SixDegrees.log");
        assertTrue(log.indexOf("The database answered") > 0);
        assertTrue(log.indexOf("received the LocalBrainAliveEvent") > 0);
        // The start-up timeout message must not appear in the log at all.
        assertTrue(log.indexOf("It takes too long for the database to start") < 0);
    }

    public void testGuardRefusesAnAddressNotOfThisMachine() throws Exception {
        String page = LocalBrainServer.request("127.0.0.2", "GET", "/sixdegrees/about", null);
        assertTrue(LocalBrainServer.mStatus, LocalBrainServer.mStatus.indexOf(" 403") > 0);
        assertTrue(page.indexOf("<!-- *****end: page header *****-->") > 0);
        assertTrue(page.indexOf("You are not authorized") > 0);
    }

    public void testAbout() throws Exception {
        String page = get("/about");
        assertTrue(page.indexOf("Content-Type: text/html") > 0);
        assertTrue(page.indexOf("Six Degrees 1.01") > 0);
    }

    public void testBugReportIsSavedListedAndShown() throws Exception {
        String form = get("/errorreport");
        assertTrue(form.indexOf("Content-Type: text/html") > 0);
        assertTrue(form.indexOf("name=\"sdlog\"") > 0 && form.indexOf("name=\"exlog\"") > 0);
        // A form post with a URL-encoded summary; the expected word is matched with that exact
        // spelling.
        assertTrue(LocalBrainServer.post("/sixdegrees/errorreport/post", "summary=the+legend+froze").indexOf("successfull") > 0);
        String list = get("/errorreport/list");
        // Takes the last file link in the list. Cutting from just after "/sixdegrees" up to the
        // closing quote turns "/sixdegrees/errorreport/file/X" into "/errorreport/file/X", and get
        // adds the prefix back.
        int at = list.lastIndexOf("/sixdegrees/errorreport/file/");
        String saved = get(list.substring(at + "/sixdegrees".length(), list.indexOf('"', at)));
        assertTrue(saved.indexOf("the legend froze") > 0);
    }

    public void testLogPages() throws Exception {
        get("/errorreport/file/%3Cb%3Emarkup");
        String log = get("/errorreport/log");
        assertTrue(log.indexOf("received the LocalBrainAliveEvent") > 0);
        // The log page must show that path HTML-escaped and never as raw markup.
        assertTrue(log.indexOf("/file/&lt;b&gt;markup") > 0 && log.indexOf("<b>markup") < 0);
        assertTrue(get("/errorreport/exceptionlog").indexOf("Content-Type: text/html") > 0);
    }

    public void testMemoryLoggingAndHeapTable() throws Exception {
        assertTrue(get("/test").indexOf("<td><b>Process</b></td>") > 0);
        // The page answers with a redirect to the test page on port 15153.
        assertTrue(get("/test/add_one_mb_to_java").indexOf("Location: http://localhost:15153/sixdegrees/test") > 0);
        // Counts MemoryLog lines by splitting the log on their pattern. The loop below polls every
        // 500 ms, up to 70 times (about 35 seconds), until at least one new line appears.
        int before = LocalBrainServer.log("SixDegrees.log").split("\\[MemoryLog\\] memory - \\d").length;
        get("/test/logMemoryOn");
        for (int i = 0; i < 70 && LocalBrainServer.log("SixDegrees.log").split("\\[MemoryLog\\] memory - \\d").length == before; i++)
            Thread.sleep(500);
        get("/test/logMemoryOff");
        assertTrue(LocalBrainServer.log("SixDegrees.log").split("\\[MemoryLog\\] memory - \\d").length > before);
    }

    public void testLogLevelsAreListedAndSet() throws Exception {
        // (?s) lets .* run across line breaks; the row must hold the logger name, an empty cell,
        // then the level.
        assertTrue(get("/test/log4j_list").matches("(?s).*<td>memory</td>\\s*<td>&nbsp;</td>\\s*<td>DEBUG</td>.*"));
        // Sets the level of the logger com.obnetia.agent to WARN; the list must then show WARN for
        // it.
        LocalBrainServer.post("/sixdegrees/test/log4j_set", "com.obnetia.agent=WARN");
        assertTrue(get("/test/log4j_list").matches("(?s).*<td>com.obnetia.agent</td>\\s*<td>&nbsp;</td>\\s*<td>WARN</td>.*"));
    }

    public void testVersionAndSnoop() throws Exception {
        assertTrue(get("/control/version").indexOf("Build #1035") > 0);
        // An unknown path under /control is answered by the snoop servlet.
        assertTrue(get("/control/anything").indexOf("SixDegrees Snoop Servlet") > 0);
    }
}
