package com.obnetia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;

/**
 * Test helper: starts and stops the local brain with the README's commands
 * (tomcat/bin/startup.sh and shutdown.sh) and talks to it on localhost:15153
 * as its users do, over HTTP and XML-RPC.
 */
public class LocalBrainServer {

    /** The project's tomcat.home */
    public static final File kTomcatHome = new File(System.getProperty("basedir", "."), "tomcat");

    /** The tests' own user, so that PersistenceManager's folder is tomcat/sixdegrees-test */
    public static final String kUser = "sixdegrees-test";

    /** Status line of the last answer */
    public static String mStatus;

    /** Where each log began at the last start: every start appends to them */
    private static java.util.Map mLogStart = new java.util.HashMap();

    /**
     * Starts Tomcat with these extra JVM options and waits until the pages answer
     * and the connection handler has announced the local brain.
     */
    public static void start(String options) throws Exception {
        // Without this check, the waits below would see the other server and return at once.
        if (isUp())
            throw new IllegalStateException("something already listens on 15153");
        // mLogStart is empty only before the first start, so the hook is registered once for every
        // start in this JVM.
        if (mLogStart.isEmpty()) // a test that fails half way must not leave the server running
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        if (isUp())
                            stop();
                    } catch (Exception e) {
                    }
                }
            });
        // The log sizes are recorded before starting, because the logs are appended to. log() then
        // returns only this run's text.
        mLogStart.put("SixDegrees.log", new Long(logFile("SixDegrees.log").length()));
        mLogStart.put("Exception.log", new Long(logFile("Exception.log").length()));
        // user.name selects the data folder under tomcat, so tests never touch a real user's data.
        run("startup.sh", "-Duser.name=" + kUser + " " + options);
        // Up to 120 tries 500 ms apart, about 60 s. An IOException only means the server is not
        // accepting yet.
        for (int i = 0; i < 120; i++) {
            try {
                if (get("/sixdegrees/about").length() > 0 && mStatus.indexOf(" 200") > 0
                        && log("SixDegrees.log").indexOf("received the LocalBrainAliveEvent") >= 0)
                    return;
            } catch (java.io.IOException notYet) {
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("the local brain did not start");
    }

    /** Stops Tomcat with the README's stop command and waits until the port is closed. */
    public static void stop() throws Exception {
        run("shutdown.sh", "");
        // The port may stay open for up to 60 × 500 ms = 30 s.
        for (int i = 0; i < 60 && isUp(); i++)
            Thread.sleep(500);
        if (isUp())
            throw new IllegalStateException("the local brain did not stop");
        Thread.sleep(1000); // let the JVM finish its shutdown hooks
    }

    /** Whether anything listens on 15153 */
    public static boolean isUp() {
        try {
            new Socket("127.0.0.1", 15153).close();
            return true;
        } catch (java.io.IOException closed) {
            return false;
        }
    }

    private static void run(String script, String options) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("sh", new File(kTomcatHome, "bin/" + script).getPath());
        // The options reach the script through SIXDEGREES_OPTS, not through the command line.
        pb.environment().put("SIXDEGREES_OPTS", options);
        // waitFor waits for the script only, not for Tomcat to be ready or gone. That is why start
        // and stop poll.
        pb.inheritIO().start().waitFor();
    }

    /** Deletes the tests' database and bug reports, so that a server starts anew */
    public static void wipe() {
        wipe(dataDir());
    }

    /** Deletes a file or a folder with all it holds */
    public static void wipe(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++)
            wipe(inside[i]);
        // A folder is deleted after its contents, since a non-empty folder cannot be deleted.
        // Failures are ignored.
        f.delete();
    }

    /** The folder that holds the tests' database and bug reports */
    public static File dataDir() {
        return new File(kTomcatHome, kUser);
    }

    /** GET from 127.0.0.1: the answer, headers and body */
    public static String get(String path) throws Exception {
        return request("127.0.0.1", "GET", path, null);
    }

    /** A form POST from 127.0.0.1: the answer, headers and body */
    public static String post(String path, String form) throws Exception {
        return request("127.0.0.1", "POST", path, form);
    }

    /** A plain HTTP/1.0 request sent from the given local address; sets mStatus. */
    public static String request(String from, String method, String path, String form) throws java.io.IOException {
        Socket s = new Socket();
        // The local address is bound first so the server sees the chosen caller address. A
        // non-local caller can be tried through 127.0.0.2.
        s.bind(new InetSocketAddress(from, 0));
        s.connect(new InetSocketAddress("127.0.0.1", 15153));
        OutputStream out = s.getOutputStream();
        // HTTP/1.0 makes the server close the connection after answering. The read loop below
        // relies on that close to end.
        String head = method + " " + path + " HTTP/1.0\r\nHost: localhost:15153\r\n";
        if (form != null)
            head += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n";
        out.write((head + "\r\n" + (form == null ? "" : form)).getBytes("ISO-8859-1"));
        out.flush();
        InputStream in = s.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            all.write(buf, 0, n);
        s.close();
        String answer = all.toString("ISO-8859-1");
        // The status line is the text up to the first CR. An empty answer gives "".
        mStatus = answer.substring(0, Math.max(0, answer.indexOf('\r')));
        return answer;
    }

    /** Posts an XML-RPC call to /XMLRPC/RPC and returns its answer. */
    public static Object call(String method, Object[] params) throws Exception {
        return new XmlRpcClient("http://localhost:15153/XMLRPC/RPC").execute(method, new Vector(Arrays.asList(params)));
    }

    /** An XML-RPC call of LocalBrainRPCInterface: its success value; a fault fails the test */
    public static Object rpc(String method, Object[] params) throws Exception {
        java.util.Hashtable answer = (java.util.Hashtable) call("LocalBrainRPCInterface." + method, params);
        junit.framework.Assert.assertNull(method + " faulted: " + answer, answer.get("fault"));
        return answer.get("success");
    }

    private static File logFile(String name) {
        return new File(kTomcatHome, "logs/" + name);
    }

    /** What one of the logs that conf/log4j.xml writes holds since the last start */
    public static String log(String name) throws Exception {
        String all = new String(java.nio.file.Files.readAllBytes(logFile(name).toPath()), "ISO-8859-1");
        // ISO-8859-1 keeps one character per byte, so the byte offset recorded at start is a
        // character offset. For example, a log of 1000 bytes at start and 1500 now gives its last
        // 500 characters. min guards against a log that became shorter.
        return all.substring((int) Math.min(all.length(), ((Long) mLogStart.get(name)).longValue()));
    }
}
