/*
 * Runs command-line tools through their main methods and checks what they print. The first test
 * calls two mains in this JVM and reads their output from the buffer that setUp puts in place of
 * System.out. The second test writes a small mail zip, runs ZipFileTroller in a child JVM with the
 * same class path, and reads the child's merged output from a file. It then registers the
 * datastore listeners on the event bus in this JVM and asks LocalBrainInterface whether the first
 * message was stored in the database.
 */
package com.obnetia.sixdegrees;

import com.obnetia.event.EventManager;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.datastore.test.ZipFileTroller;
import com.obnetia.sixdegrees.preference.PersistenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import junit.framework.TestCase;

/**
 * The first commit's command-line self-tests and tools, run as their mains.
 */
public class SelfTestToolsTest extends TestCase {

    /**
     * Holds everything printed to System.out after setUp; JUnit 3 makes a new test instance for
     * each test method, so each test starts with an empty buffer.
     */
    private ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();

    protected void setUp() {
        System.clearProperty("tomcat.home"); // log to the console, as run by hand
        // Autoflush is on, so each println reaches the buffer at once and can be read right after
        // the mains return.
        System.setOut(new PrintStream(mPrinted, true));
    }

    public void testRoundTripsPrintWhatTheyStored() throws Exception {
        URLGenerator.main(new String[0]);
        PersistenceManager.main(new String[0]);
        String printed = mPrinted.toString();
        // The check is "> 0", not ">= 0", so the URL line must come after some earlier output
        // rather than at the very start.
        assertTrue(printed, printed.indexOf("URL  - c:\\workspace\\readme.txt") > 0);
        // The path and both numbers must come out as three lines in a row; the embedded "\n" only
        // matches where println ends lines with a single newline character.
        assertTrue(printed, printed.indexOf("d:\\documents\n123456\n654321") >= 0);
    }

    public void testZipFileTrollerStoresAndDumpsTheZipsMessagesAndEnds() throws Exception {
        File zip = new File("mail.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The zip holds a folder entry first, then one file per message: header lines, a blank
        // line, then the body. The second message has an empty From header, so it tests a message
        // without a sender.
        out.putNextEntry(new ZipEntry("Inbox/"));
        out.putNextEntry(new ZipEntry("Inbox/one.message"));
        out.write(("From: Alice <alice@example.com>\nSent: 20020905T09:44:00\nTo: Bob <bob@example.com>\n"
            + "Subject: Score: 5 to 3\n\nGood game\n").getBytes("ISO-8859-1"));
        out.putNextEntry(new ZipEntry("Inbox/two.message"));
        out.write("From:\nTo: Bob <bob@example.com>\nSubject: No sender\n\nWho sent this\n".getBytes("ISO-8859-1"));
        out.close();
        File dump = new File("mail.out");
        // The child JVM is the java binary under java.home, given this JVM's class path, the
        // troller's class name and the zip path. Its stderr is merged into stdout and written to
        // mail.out, so log lines and the dump are read together.
        Process troller = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), ZipFileTroller.class.getName(), zip.getPath())
            .redirectErrorStream(true).redirectOutput(dump).start();
        // waitFor returns false on timeout. destroy then stops the child either way, and the dump
        // is read before the assertions so that a failure message can include it.
        boolean ended = troller.waitFor(60, TimeUnit.SECONDS);
        troller.destroy();
        String printed = new String(Files.readAllBytes(dump.toPath()), "ISO-8859-1");
        assertTrue("ZipFileTroller did not end within a minute: " + printed, ended);
        // A message's ID is its zip entry name with a leading slash: "Inbox/one.message" becomes
        // "/Inbox/one.message".
        assertTrue(printed, printed.indexOf("--Message ID: /Inbox/one.message--") >= 0);
        assertTrue(printed, printed.indexOf("\tTopic: Score: 5 to 3") > 0);
        assertTrue(printed, printed.indexOf("Good game") > 0);
        assertTrue(printed, printed.indexOf("--Message ID: /Inbox/two.message--") >= 0);
        // Only the ID is set, because the existence check below looks the message up by ID.
        com.obnetia.sixdegrees.nouns.MailMessage stored = new com.obnetia.sixdegrees.nouns.MailMessage();
        stored.setID("/Inbox/one.message");
        // The child JVM's listeners are not in this JVM, so these two are registered here so that
        // the lookup below can reach the database the child wrote to.
        EventManager.getEventManagerSingleton().addEventListener(new DataStore());
        EventManager.getEventManagerSingleton().addEventListener(JDBCStorageManager.getJDBCMgrSingleton());
        assertTrue(com.obnetia.sixdegrees.localbrain.LocalBrainInterface.getLocalBrainInterfaceSingleton().doesNounExist(stored));
    }
}
