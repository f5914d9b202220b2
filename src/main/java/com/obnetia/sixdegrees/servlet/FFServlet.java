/*
 * Serves a set of local-only diagnostic web pages and answers legend events for the event system.
 * Every GET first checks the caller's address against the addresses the local brain reports for
 * this machine; remote callers get a forbidden page. doGet and doPost then route on servlet path
 * and path info to page writers: about, bug-report form, saved reports, log viewers, log4j
 * category editor, memory and JNI test page, version text and error-message lists, with a request
 * dump as the fallback. init registers the data store, the storage manager, an echo listener and
 * this servlet with the shared event manager, and starts a background memory-logging thread.
 * destroy shuts down the local brain, unregisters those listeners and stops the thread.
 */
package com.obnetia.sixdegrees.servlet;

import com.obnetia.SixDegreesException;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.sixdegrees.JNIService;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.FullLegendData;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.datastore.LocalBrainLegendState;
import com.obnetia.sixdegrees.datastore.test.EchoAddNounListener;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterface;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterfaceException;
import com.obnetia.sixdegrees.log.HeapLogger;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.preference.PersistenceManager;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

import unnamed.BuildConfig;
import unnamed.BuildVersion;

/**
 * The container enters through init, doGet, doPost and destroy. The event manager enters through
 * doEvent and getPriority once init has added this instance as a listener, so one object serves
 * both request handling and event dispatch.
 */
public class FFServlet extends HttpServlet implements BuildConfig, BuildVersion, BaseListener {
    
    /**
     * Name of the system property that gives the container home directory. The log pages and the
     * bug-report form canonicalise this path and then look for logs/SixDegrees.log and
     * logs/Exception.log beneath it.
     */
    static final String mTomcatHome="tomcat.home";
    private static final String MIME_TEXT="text/plain", MIME_XML="text/xml";
    /**
     * Fetched as a singleton in init and registered as an event listener. destroy releases it,
     * then removes it from the event manager, then drops the reference.
     */
    private JDBCStorageManager mStoreMgr = null;
    /**
     * Created fresh in init and registered with the event manager before the storage manager is.
     * destroy unregisters it and clears the field.
     */
    private DataStore mDataStore = null;
    private static Category mLog = Category.getInstance("com.obnetia.sixdegrees.servlet");    
    /**
     * Static, so every instance of the servlet shares it. init stores the singleton here. destroy
     * clears it only inside the branch that removes the echo listener and this servlet.
     */
    private static EventManager mEventMgr;
    private String mProductStr, mBuildStr;
    private EchoAddNounListener mEchoListener = null;
    /**
     * Source of keys for the memory-test table. It is never reset, so the keys keep counting up
     * even after the table is nulled; a first allocation gets "0" and the next gets "1".
     */
    static int mLastTestId = 0;
    /**
     * Holds the arrays allocated by the add-1-MB and add-10-MB test actions so they stay reachable
     * across requests. It is created lazily on the first allocation and set to null by the
     * make_memtest_obj_null action so the collector can reclaim everything in it.
     */
    static Hashtable mMemoryTest = null;
    /**
     * Started by init with heap logging off. The test actions and the heap table read it, and
     * destroy clears it and interrupts it. Every user first checks it for null because destroy may
     * already have cleared it.
     */
    MemoryTimerThread memoryLogThread = null;
    
    private static final boolean TEST_NATIVE_METHODS=true;


    /**
     * Writes the table rows for the log4j category page. The root category is written explicitly
     * first, followed by every category the repository currently reports. The row counter is reset
     * here so that the root row is always the unshaded one.
     */
    protected void buildCategoryRows(PrintWriter w) throws IOException {
        mRowCount = 0;
        buildRow(Category.getRoot(), w);
        // Add one row for each Category
        // in the repository
        Enumeration cats = Category.getCurrentCategories();
        while (cats.hasMoreElements()) {
            Category cat = (Category)cats.nextElement();
            buildRow(cat, w);
        }
    }
    
    /**
     * Writes one table row: the category name, its displayed priority, a select box for a new
     * priority, and its appenders. The select is named after the category, and updateRow later
     * reads the posted choice back with req.getParameter(catName), so the two methods must agree
     * on that naming.
     */
    protected void buildRow(Category cat, PrintWriter w) throws IOException {
        String catName = cat.getName();
        Priority priority = cat.getPriority();

        // Build the prefix: alternate the background
        // color
        String prefix = "<tr"; 
        // Odd rows get a grey background. With the root at count 0 the rows go plain, grey, plain,
        // grey, and so on down the table.
        if ((mRowCount & 1) == 1) {
            prefix += " bgcolor=\"#CCCCCC\"";
        }
        prefix += ">";
        w.println(prefix);
        // Add the category name column
        w.println("<td>" + catName + "</td>");

        // Get the priority level to display
        String selectPriority = "";
        // A category with no priority of its own, but with additivity on, shows the chained
        // priority inherited from its parents, prefixed with "Inheriting ". A non-additive
        // category without its own priority falls through to "Unknown".
        if (priority == null) {
            if (cat.getAdditivity() == true) {
                priority = cat.getChainedPriority();
                selectPriority = "Inheriting ";
            }
        }

        // Only the five named priorities are matched. A null priority, or any level outside these
        // five, leaves the label as "Unknown".
        String s = "Unknown";
        if (Priority.DEBUG.equals(priority)) {
            s = selectPriority + "DEBUG";
        }
        else if (Priority.INFO.equals(priority)) {
            s = selectPriority + "INFO";
        }
        else if (Priority.WARN.equals(priority)) {
            s = selectPriority + "WARN";
        }
        else if (Priority.ERROR.equals(priority)) {
            s = selectPriority + "ERROR";
        }
        else if (Priority.FATAL.equals(priority)) {
            s = selectPriority + "FATAL";
        }
        // Add the priority column
        w.println("<td>&nbsp;</td>");
        w.println("<td>" + s + "</td>");

        // Add the change priority column
        w.println("<td>&nbsp;</td>");
        // The option values are exactly the strings updateRow recognises. "Unchanged" is listed
        // first, so it is the default selection and leaves the category's priority as it is when
        // the form is posted.
        w.println("<td><select name=\"" + catName + "\">");
        w.println("<option value=\"Unchanged\">Unchanged</option>");
        w.println("<option value=\"DEBUG\">Debug</option>");
        w.println("<option value=\"INFO\">Info</option>");
        w.println("<option value=\"WARN\">Warn</option>");
        w.println("<option value=\"ERROR\">Error</option>");
        w.println("<option value=\"FATAL\">Fatal</option>");
        w.println("</select></td>");

        // Add the appenders column
        String appenderList = "";
        // Appender names are concatenated, each followed by "; ". Two appenders named A and B give
        // "A; B; ", and a category with no appenders gets an empty cell.
        Enumeration appenders = cat.getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender a = (Appender)appenders.nextElement();
            appenderList += a.getName() + "; ";
        }
        w.println("<td>&nbsp;</td>");
        w.println("<td>" + appenderList + "</td>");
        w.println("</tr>");

        // The counter is bumped only after the row is written, so the next row takes the opposite
        // shading.
        mRowCount++;
    }
    
    /**
     * Reads the reader one character at a time until read returns -1 and returns everything read
     * as a string. The reader is left open, so closing it stays with the caller. The initial
     * capacity of 512 is only a sizing hint; the buffer grows as needed.
     */
    private String buildString(Reader r) throws IOException {

        StringBuffer buffer = new StringBuffer(512);
        int res;

        while ((res = r.read()) != -1) {
            buffer.append((char) res);
        }
        return buffer.toString();
    }    
    
    /** Looks up a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        try { 
          return(Class.forName(className));
        } catch ( ClassNotFoundException cnfe ) {
          // Turning the checked exception into an Error lets getPriority call this inside a
          // conditional expression without needing a try block or a throws clause.
          throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


    /**
     * Builds a Person whose id is the lower-cased first initial followed by the lower-cased last
     * name. For example "Xy" and "Zed" give "xzed", an ID of "easterEgg:person//xzed" and an
     * e-mail of "xzed" at a fixed domain. An empty first name makes substring(0,1) throw
     * StringIndexOutOfBoundsException.
     */
    private Person createPerson(String fName, String lName) {
        String id = fName.substring(0,1).toLowerCase() + lName.toLowerCase();

        Person p = new Person();
        p.setID("easterEgg:person//" + id);
        p.setName(fName + " " + lName);
        p.setEmailAddress(id + "@foo.bar");
        
        return p;
    }

    // Escapes text for use inside HTML content or attribute values
    public static String escapeHtml(String text) {
        // A null input returns null. The page writers concatenate the result, so a log that was
        // never read shows up as the text "null" inside the pre block.
        if (text == null) return null;
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only four characters are replaced, so a single quote passes through unchanged.
            // Output is therefore fit only for element text or double-quoted attributes, which is
            // how the hidden log fields use it. For example, a<b & "c" becomes a&lt;b &amp;
            // &quot;c&quot;.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Tears down in this order: local brain shutdown, then listener removal, then the memory
     * thread. Each failure in the shutdown step is logged and swallowed, so the remaining cleanup
     * always runs.
     */
    public void destroy() {
        try {
            LocalBrainInterface.getLocalBrainInterfaceSingleton().shutdown();
        } catch (LocalBrainInterfaceException e) {
            e.logException(" FFCServlet could NOT get an instance of the LocalBrainInterface ");            
        } catch (com.obnetia.SixDegreesException e) {
            e.logException(" LocalBrain reported an exception while shutting down... ");            
        } catch (Exception e) {
            // Catches anything else the shutdown throws, so the listener and thread cleanup below
            // still run.
            com.obnetia.SixDegreesException.mLog.error("AN UNKNOWN EXCEPTION WAS THROWN WHILE SHUTTING DOWN THE LOCAL BRAIN");
        }
        
        // Make sure to remove any listeners, etc here
        if (mStoreMgr != null) {
            // The storage manager is released before it is removed from the event manager and its
            // field is cleared.
            mStoreMgr.releaseJDBCStorageMgr();
            mEventMgr.removeEventListener(mStoreMgr);
            mStoreMgr = null;
            
        }

        if (mDataStore != null) {
            mEventMgr.removeEventListener(mDataStore);
            mDataStore = null;
        }

        // This servlet is unregistered and the shared event manager reference cleared only when
        // the echo listener exists, that is, when init reached the last step of its listener
        // registration.
        if (mEchoListener != null) {
            mEventMgr.removeEventListener(mEchoListener);
            mEventMgr.removeEventListener(this);
            mEventMgr = null;
        }
        
        try {
            if (memoryLogThread != null) {
                // Locking the thread object waits out any heap logging in progress, because run
                // holds the same lock while it calls HeapLogger. The interrupt then wakes the
                // thread's sleep; run catches the InterruptedException, clears its alive flag and
                // ends.
                synchronized (memoryLogThread) {
                    // tell the memory thread to die and nullify our ref to it
                    MemoryTimerThread sendToPluto = memoryLogThread;      
                    // The field is cleared before the interrupt, so request handlers that test
                    // memoryLogThread for null stop using the thread at once.
                    memoryLogThread = null;
                    sendToPluto.interrupt();
                }               
            }
        } catch (Exception e) {
            ;
        }
    }


    /**
     * Answers a full-legend request only when the source noun is a Person named exactly one of the
     * two team names. For those nouns it resets the legend state for a fixed key, replaces the
     * output's person list with the matching fixed list, and sets the noun as active. Any other
     * noun returns without changing the event.
     */
    public void doEvent(GetFullLegendData event) throws SixDegreesException {
    
        BaseNoun noun=event.getInSourceNoun();
        Collection people=new Vector();
    
        // Returns before anything is written, so a missing or non-Person noun leaves the event's
        // output data untouched.
        if( null == noun || !( noun instanceof Person) ) return;
        
        if( noun.getName().equals( "Six Degrees Developers") 
                || noun.getName().equals( "Six Degrees QA" ) ) {
                
            // The stored legend state is reset before the output data is filled with the team
            // list.
            LocalBrainLegendState.getInstance("|||" + "ccedar - Hardcoded" ).resetLegendData(); 
        
            FullLegendData data=event.getOutFullLegendData();
            
            // clear out any people already in the legend
            data.getPersonList().clear();
            
            if( noun.getName().equals( "Six Degrees QA" ) ) {
            
                people=getQA();
            
            } else if( noun.getName().equals( "Six Degrees Developers" ) ) {

                people=getDevelopers();
            }
            
            data.addPeople( people );
            data.setActiveNoun( noun );
                    
            data.setHasMoreData( "" );            
        }
    }
    
    
    /**
     * Checks locality first, then dispatches on the servlet path: /about, /errorreport and /test
     * each have sub-routes on the path info. Other paths are handled by path info /version, then
     * by include attributes from /control, and finally by the request dump. Every branch returns,
     * so exactly one page is written per request.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {
    
        String      thepath = null;
        String      thepostfile = null; 
        
        
        /*
            We are going to obtain an instance of the Local Brain so that
            we can lookup what possible Ip Addresses this machine considers
            to be valid.
        */
        if (!usingLocalHost( req )) {

            // A remote address reached this servlet: log it together with the
            // addresses this machine knows itself by, show the not-authorized
            // page and return with a 403 status.
            AbstractList addrList = null;
            try {
                // Fetches the cached address list again (false means no forced refresh) only to
                // log it. The authoritative check has already been made by usingLocalHost.
                addrList = LocalBrainInterface.getLocalBrainInterfaceSingleton().getIpAddresses( false );
            } catch (LocalBrainInterfaceException e) {
                e.logException(" Servlet having problems with the LocalBrainInterface ");
                throw new ServletException();
            } catch (SixDegreesException e) {
                e.logException(" LocalBrain could not determine the IP ADDRESSES for the local machine ");
                throw new ServletException();
            }

            int index = 0;
            StringBuffer conjuncted = new StringBuffer(" { ");

            // Joins the addresses for the log message. Two addresses A and B produce " { A , B }
            // ", and an empty list produces " {  } ".
            for (Iterator it = addrList.iterator(); it.hasNext(); index++) {
                String str = (String)it.next();
                if (index==0) conjuncted.append(str);
                else conjuncted.append(" , " + str);                
            }
            conjuncted.append(" } ");

            com.obnetia.SixDegreesException.mLog.error( " Unauthorized attempt to access port from remote address: " + req.getRemoteAddr() );
            com.obnetia.SixDegreesException.mLog.error( " This machine knows itself by the following addresses " + conjuncted.toString() );

            // The page body is written first and the 403 status is set afterwards. Either way the
            // remote caller receives no other content.
            generateNotLocalHostPage(req, resp, Locale.getDefault() );
            resp.setStatus( HttpServletResponse.SC_FORBIDDEN);        
            return;                
        }
                    
        // Grab the path
        thepath=req.getServletPath();
        if( null == thepath ) {
            throw new ServletException( " NO PATH WAS SET !!" );
        }
        
        if (thepath.equals("/about")) {
            generateAboutPage(req, resp, Locale.getDefault());
            return;
        }
        if (thepath.equals("/errorreport")) {
            // the error report manager
            thepostfile = req.getPathInfo();
            // A null path info, or one that matches none of the names, shows the bug-report form.
            // Any path info starting with /file is treated as a saved report, whose file name is
            // the final path segment.
            if ((thepostfile != null ) && thepostfile.equals("/list")) {
                mLog.info( "Making a list of previously posted bug reports");
                generateListOfSubmittedBugReports(req, resp, Locale.getDefault());
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/log")) {
                mLog.info( "Loading the six degrees log");
                generateSixDegreesLogPage(req, resp, Locale.getDefault());
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/exceptionlog")) {
                mLog.info( "Loading the six degrees exception log");
                generateExceptionLogPage(req, resp, Locale.getDefault());
                return;
            } else if ((thepostfile != null ) && thepostfile.startsWith("/file")) {
                mLog.info( "Loading the saved six degrees bug report " + thepostfile);
                generateSavedBugReportPage(req, resp, Locale.getDefault());
                return;
            } else {
                mLog.info( "Making a Six Degrees Bug Report");
                generateBugReportForm(req, resp, Locale.getDefault());
                return;
            }
        } 
        if (thepath.equals("/test")) {
            // the manager for the testing stuff
            thepostfile = req.getPathInfo();
            // Each action redirects back to the testing page after it runs, so reloading the
            // browser reloads the page rather than repeating the action. The logging toggles check
            // for null because destroy may already have cleared the thread.
            if ((thepostfile != null ) && thepostfile.equals("/logMemoryOn")) {
                if (null != memoryLogThread) {
                    memoryLogThread.setLogMemory( true );
                }
                resp.sendRedirect("http://localhost:15153/sixdegrees/test");
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/logMemoryOff")) {
                if (memoryLogThread != null) {
                    memoryLogThread.setLogMemory( false );
                }
                resp.sendRedirect("http://localhost:15153/sixdegrees/test");
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/log4j_list")) {
                generateCategoryList(req, resp, Locale.getDefault() );
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/add_ten_mb_to_java")) {
                mLog.info("Adding 10 MB to java heap...");
                // Allocates 10485760 bytes (10 x 1024 x 1024) and writes to the first and last
                // index. The array is then filed in the static table under the next counter key,
                // so it stays reachable until the table itself is set to null.
                byte[] foo = new byte[10485760];
                foo[0] = 33;
                foo[10485759] = 55;
                if (mMemoryTest == null) mMemoryTest = new Hashtable();
                String anId =  Integer.toString( mLastTestId++ );
                mMemoryTest.put( anId , foo );
                resp.sendRedirect("http://localhost:15153/sixdegrees/test");
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/add_one_mb_to_java")) {
                mLog.info("Adding 1 MB to java heap...");
                // Same as the 10 MB action but with 1048576 bytes (1024 x 1024). Its key shares
                // the same counter, so mixed presses number 0, 1, 2 and onward regardless of size.
                byte[] foo = new byte[1048576];
                foo[0] = 33;
                foo[1048575] = 55;
                if (mMemoryTest == null) mMemoryTest = new Hashtable();
                String anId =  Integer.toString( mLastTestId++ );
                mMemoryTest.put( anId , foo );
                resp.sendRedirect("http://localhost:15153/sixdegrees/test");
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/make_memtest_obj_null")) {
                mLog.info("Making the memory test object available for garbage collection by setting it to null");
                // Drops every test array at once by discarding the whole table; the id counter
                // keeps its value.
                mMemoryTest = null;
                resp.sendRedirect("http://localhost:15153/sixdegrees/test");
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/load_jni_service")) {
                // Native methods are switched on, if they are not on already, before the library
                // is loaded.
                if (!JNIService.usingNativeMethods())
                    JNIService.useNativeMethods();
                JNIService.loadLibrary();
                resp.sendRedirect("http://localhost:15153/sixdegrees/test");
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/load_legend_notify")) {
                // Switches native methods on and logs a message; no library is loaded in this
                // branch.
                if (!JNIService.usingNativeMethods()) 
                    JNIService.useNativeMethods();            
                SixDegreesException.mLog.info( "Loading the Legend Notify DLL");                        
                resp.sendRedirect("http://localhost:15153/sixdegrees/test");
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/load_file_agent")) {
                if (!JNIService.usingNativeMethods()) JNIService.useNativeMethods();
                // The file-agent and outlook-agent actions switch native methods on and then
                // redirect to test paths served by other servlets on the same local port.
                mLog.info("Redirecting to the http://localhost:15153/file/test/load_file_agent");
                resp.sendRedirect("http://localhost:15153/file/test/load_file_agent");
                return;
            } else if ((thepostfile != null ) && thepostfile.equals("/file_agent_test_one")) {
                if (!JNIService.usingNativeMethods()) JNIService.useNativeMethods();
                mLog.info("Redirecting to the http://localhost:15153/file/test/run_test_one");
                resp.sendRedirect("http://localhost:15153/file/test/run_test_one");
                return;
            } else if( (thepostfile != null ) && thepostfile.equals("/file_agent_test_two")) {
                if (!JNIService.usingNativeMethods()) JNIService.useNativeMethods();
                mLog.info("Redirecting to the http://localhost:15153/file/test/run_test_two");
                resp.sendRedirect("http://localhost:15153/file/test/run_test_two");
                return;
            } else if( (thepostfile != null ) && thepostfile.equals("/file_agent_test_three")) {
                if (!JNIService.usingNativeMethods()) JNIService.useNativeMethods();
                mLog.info("Redirecting to the http://localhost:15153/file/test/run_test_three");
                resp.sendRedirect("http://localhost:15153/file/test/run_test_three");
                return;
            } else if( (thepostfile != null ) && thepostfile.equals("/file_agent_test_four")) {
                if (!JNIService.usingNativeMethods()) JNIService.useNativeMethods();
                mLog.info("Redirecting to the http://localhost:15153/file/test/run_test_four");
                resp.sendRedirect("http://localhost:15153/file/test/run_test_four");
                return;
            } else if( (thepostfile != null ) && thepostfile.equals("/load_outlook_agent")) {
                if (!JNIService.usingNativeMethods()) JNIService.useNativeMethods();
                resp.sendRedirect("http://localhost:15153/outlook/test/load_outlook_agent");
                return;
            } else {            
                mLog.info("Loading the testing page");
                generateTestingPage(req, resp, Locale.getDefault());
                return;
            }
        }
        
        // A /version path info returns the version information directly
        thepostfile=req.getPathInfo();    
        // Plain-text version output: the product line and the build line that init stores in the
        // two string fields.
        if ((thepostfile != null ) && thepostfile.equals("/version")) {
                resp.setContentType( "text/plain");
                PrintWriter out=resp.getWriter();
            
                // Write out the version information for this product:
                out.println(mProductStr + "<br>");
                out.println(mBuildStr);            
                
                return;                
        } else {
        
            /* 
               When included from /control, the include path info selects what
               is returned: /version gives the version information, /errors the
               error messages for the default locale and /errors_de the error
               messages for the German locale.  Anything else gets the snoop output.
            */
            int includeAwareControl=0, includeAwareVersion=0;
            int includeAwareErrorsDe=0,includeAwareErrorsDefault=0;
            
            // Scans the request attributes for the include path values set when another resource
            // includes this servlet. An attribute whose value is not a String throws a
            // ClassCastException, which is caught and logged for that attribute only, so the scan
            // continues with the rest.
            for (Enumeration attrs = req.getAttributeNames(); attrs.hasMoreElements();) {
                        
                try {
                    String key = (String)attrs.nextElement();
                    String value = (String)req.getAttribute(key);
                    mLog.info( "Key = " + key + " and value = " + value);
                    if (value != null) {
                        // The flags are set independently of each other, so the order in which the
                        // attributes are enumerated does not matter. A flag fires only when the
                        // included servlet path is exactly /control.
                        if (key.equals("javax.servlet.include.servlet_path") && (value.equals("/control"))) {
                            includeAwareControl = 1;                        
                        }
                        if (key.equals("javax.servlet.include.path_info") && (value.equals("/version"))) {
                            includeAwareVersion = 1;                        
                        } else if (key.equals("javax.servlet.include.path_info") && (value.equals("/errors"))) {
                            includeAwareErrorsDefault= 1;                        
                        } else if (key.equals("javax.servlet.include.path_info") && (value.equals("/errors_de"))) {
                            includeAwareErrorsDe= 1;                                                
                        }
                    }                
                } catch (Exception e) {
                    com.obnetia.SixDegreesException.mLog.error( " Problem reading in attribute names " );
                }
            }    
             
             // Version is tested before the two error lists. Since the include path info has a
             // single value, at most one of the three path flags can be set anyway.
             if ((includeAwareControl != 0) && (includeAwareVersion != 0)) {
                                    
                    resp.setContentType( "text/plain");
                    
                     PrintWriter out=resp.getWriter();
                    
                    // Write out the version information for this product:
                    out.println(mProductStr + "<br>");
                    out.println(mBuildStr);                
                    return;                    
                                    
            } else if ((includeAwareControl != 0) && (includeAwareErrorsDefault != 0)) {
            
                generateErrorList( req, resp, Locale.getDefault() );
                mLog.info("Loading error messages for default locale");
                return;
                
            } else if ((includeAwareControl != 0) && (includeAwareErrorsDe != 0)) {
            
                mLog.info("Loading error messages for German locale");
                // Uses a German-Germany locale. ResourceBundle lookup falls back to the base
                // bundle for any key or locale that has no German resource.
                generateErrorList( req, resp, new Locale("de", "DE") );
                return;
            
            } else {        

                mLog.debug("doGet: [" + req.getPathInfo() + "]");
                
                // Reached for every request not claimed above, including a /control include with
                // some other path info.
                processRequest( req, resp );
            
            }
        }
    }


    /**
     * Writes a plain-text summary of the request line and its path parts. doPost calls this for
     * any path it does not handle itself.
     */
    private void doGetPost(HttpServletRequest req,
                             HttpServletResponse resp,
                             boolean usedPost)
    throws IOException, ServletException {

          PrintWriter out;
          req.getPathInfo();
          
          // Print out the request and request headers
          resp.setContentType("text/plain");
          out = resp.getWriter();
          out.println("Request Is Secure: " + req.isSecure());
          out.println("Auth Type: " + req.getAuthType());
          out.println("HTTP Method: " + req.getMethod());
          out.println("Remote User: " + req.getRemoteUser());
          out.println("Request URI: " + req.getRequestURI());
          out.println("Context Path: " + req.getContextPath());
          out.println("Servlet Path: " + req.getServletPath());
          out.println("Path Info: " + req.getPathInfo());
          out.println("Path Trans: " + req.getPathTranslated());
          out.println("Query String: " + req.getQueryString());
          out.println("Content Length: " + req.getContentLength());
          String theContentType=req.getContentType();
          // The content-type line is written only when the request carries one.
          if( null != theContentType ) {
              out.println("Content Type: " + theContentType);
          }

          return;
    }

    
    /**
     * Row counter for the shaded category table. It is an instance field written by
     * buildCategoryRows and buildRow, and reset at the start of each table.
     */
    private int mRowCount;
    /**
     * Routes posts: /errorreport/post saves a bug report and any other /errorreport path shows the
     * form. /test/log4j_set applies new log priorities and redirects to the category list.
     * Everything else falls through to the request summary.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException { 
    String      thepath = null;
    String      thepostfile= null; 
    
    // Grab the path
    thepath=req.getServletPath();
    if( null == thepath ) {
        throw new ServletException( " NO PATH WAS SET !!" );
    }
    // Writes the servlet path to standard output rather than to the log4j category.
    System.out.println( "thepostpath = " + thepath);
    if (thepath.equals("/errorreport")) {
        // the error report manager
        
        thepostfile = req.getPathInfo();
        if ((thepostfile != null ) && thepostfile.equals("/post")) {
            mLog.info( "Receiving a Six Degrees Bug Report On Line 2, Sir");
            handlePostedBugReport(req, resp, Locale.getDefault());        
            return;
        } else {
            mLog.info( "Making a Six Degrees Bug Report");
            generateBugReportForm(req, resp, Locale.getDefault());
            return;
        }    
    } else if (thepath.equals("/test")) {
        // the manager for the testing stuff
        
        thepostfile = req.getPathInfo();
        
        if ((thepostfile != null ) && thepostfile.equals("/log4j_set")) {
            updateCategoryList( req, resp );
            // Redirecting after the update means the list is rebuilt with the new priorities, and
            // reloading it does not resubmit the form.
            resp.sendRedirect("http://localhost:15153/sixdegrees/test/log4j_list");
            return;
        }      
    }
   
      // Call our generic doGetPost method with "used post" set to false
      doGetPost(req, resp, false);
      
      return;
    }    
    
    
    /**
     * Reads a whole file as a string. Any IOException, including a missing file, is logged and
     * turns into a null result; generateSavedBugReportPage relies on that null to answer 404.
     */
    private String fileToString(String filename) {
      String thefile=null;
      try {
         FileReader in = new FileReader(filename);
         StringBuffer sb = new StringBuffer();
         int c;
         
         while ((c = in.read()) != -1) {
           if ((char)c == '\n') {
             sb.append('\n');
           } else sb.append((char)c);
         }
         in.close();
         thefile=sb.toString();
       }
       catch (IOException e) {
          SixDegreesException.mLog.error( " Could not read in file " + filename + ".  " );
       }
       return(thefile);      
    }
    
    
    /**
     * Static page showing the splash image and the two version strings stored by init. The locale
     * argument does not affect the output.
     */
    protected void generateAboutPage(HttpServletRequest req, HttpServletResponse resp, Locale locale) throws IOException {

        // this is the stream we are going to load content to
        resp.setContentType("text/html");
        PrintWriter out=resp.getWriter();

        
        out.println( "<html>" );
        out.println( "<head>" );
        out.println( "<title>About Six Degrees</title>" );
        out.println( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" );
        out.println( "</head>" );
        out.println( "<body bgcolor=\"#FFFFFF\" text=\"#000000\">" );
        out.println( "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" );
        out.println( "<tr>" );
        out.println( "<td height=\"304\" align=\"center\" valign=\"middle\"><img src=\"splashscreen.gif\"></td>" );
        out.println( "</tr>" );
        out.println( "<tr>" );
        out.println( "<td align=\"center\">" );
        out.println( mProductStr + "<br>");        
        out.println( mBuildStr );
        out.println( "</td>" );
        out.println( "</tr>" );
        out.println( "</table>" );
        out.println( "</body>" );
        out.println( "</html>" );
            
        return;
    }
    
    
    /**
     * Builds the bug-report form. The form posts by default to an external bug-report address; the
     * Save link's script first rewrites the action to the local post path, so the same fields
     * reach handlePostedBugReport. Both logs, when present, are embedded as escaped hidden fields
     * so they travel with either submission.
     */
    protected void generateBugReportForm(HttpServletRequest req, HttpServletResponse resp, Locale locale)
    throws ServletException, IOException {
        boolean ready=true, bSixDegreesLogExists=false, bExceptionLogExists=false;
        String thefile=null;
        File theLogDir=null,theSDLog=null,theExceptionLog=null;
        req.getPathInfo();
        
        resp.setContentType( "text/html");
        
        // If the property is not set this is null, and new File(null) throws NullPointerException
        // before any output is written.
        String tomcathome=System.getProperty( mTomcatHome );

        File tomcathomefile=new File( tomcathome);

        // Canonicalising resolves relative parts of the home path. The IOException it can throw
        // propagates out of the request.
        File tomcatCanonical=new File( tomcathomefile.getCanonicalPath() );
        if (! tomcatCanonical.exists()) {
            ready=false;
        } else {
            
            // Each log file is checked on its own. A missing logs directory leaves both flags
            // false, and then no hidden log fields are written.
            theLogDir = new File( tomcatCanonical, "logs");
            if (theLogDir.exists()) {
                theSDLog=new File( theLogDir, "SixDegrees.log");
                if (theSDLog.exists()) bSixDegreesLogExists=true;
                theExceptionLog=new File( theLogDir, "Exception.log");                
                if (theExceptionLog.exists()) bExceptionLogExists=true;                                
            }
        
        }
        
        
        PrintWriter out=resp.getWriter();
    
        out.println( "<html>" );
        out.println( "<head>" );

        out.println( "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">" );        
        out.println( "<title>Six Degrees Bug Report</title>" );
        out.println( "<link rel=\"stylesheet\" href= \"/sixdegrees/demo.css\">" );

        out.println("<script language=\"JavaScript\">");
        
          out.println("function doFormSubmit() {");
          out.println("document.AddForm.submit();");
          out.println("return false;");
          out.println("}");
          
          // Writes a script that changes the form action to the local post path before submitting,
          // so a saved report goes to doPost instead of the external address.
          out.println("function doSaveFormSubmit() {");
          out.println("alert(\"About to save this bug report\")");

          out.println("document.AddForm.action = \"/sixdegrees/errorreport/post\"");          
          out.println("document.AddForm.submit();");
          out.println("return false;");
          out.println("}");          
          
          out.println("</script>");
          
        out.println( "</head>" );
        
        out.println( "<body>" );
        out.println( "<head>" );
        out.println( "<title>Six Degrees Bug Report</title>" );
        out.println( "</head>" );
        out.println( "<body>" );
        out.println( "<!-- *****start: page header *****-->" );
        out.println( "<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">" );
        out.println( "" );
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#ffffff\" width=\"100%\" height=\"20\">&nbsp;</td>" );
        out.println( "\t</tr>\t" );
        out.println( "\t<tr>" );
        out.println( "\t<td bgcolor=\"#ffffff\" align=\"center\" valign=\"top\">" );
        out.println( "\t\t<img src=\"/sixdegrees/title.gif\" width=\"390\" height=\"60\" alt=\"\" border=\"0\"></td>" );
        out.println( "\t" );
        out.println( "\t</tr>" );
        out.println( "" );
        out.println( "    <tr>" );
        out.println( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        out.println( "     </td>\t" );
        out.println( "    </tr>" );
        out.println( "\t<!-- Start: page title -->" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#4660B3\" height=\"35\" valign=\"middle\" nowrap colspan=\"4\" align=\"left\">" );
        out.println( "\t\t\t\t<div class=\"titleHead\">" );
        out.println( "\t\t\t\t<b>" );   
        out.println( "\t\t\t\tSix Degrees Bug Report" );
        out.println( "\t\t\t\t</b>" );
        out.println( "\t\t\t</div>" );
        out.println( "\t\t</td>\t" );
        out.println( "</tr>" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#4660B3\" height=\"95\" valign=\"middle\"  colspan=\"4\" align=\"left\">" );
        out.println( "\t\t\t\t<div class=\"titleBody\">" );        
        out.println( "Having problems?  Drop us a quick line and help us help you!  Tell us as much about what " +
            "went wrong as you can and then send the bug report off to us.  Your log files will be included " + 
            "automatically so that we'll have a snapshot of the system to correspond to your description.  You " +
            "can also take a look at the log files yourself... although they are not for the faint of heart." );        
        out.println( "\t\t\t</div>" );
        out.println( "\t\t</td>\t" );
        out.println( "\t<!-- End: page title -->" );        
        out.println( "</tr>" );
        out.println( "    <tr>" );
        out.println( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        out.println( "     </td>\t" );
        out.println( "    </tr>" );
        out.println( "</table>" );
        out.println( "<!-- *****end: page header *****-->" );
        
        out.println("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">");
        out.println( "<tr>" );
        out.println( "\t\t<td align=\"left\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        
                // The default action sends the form to the external report address; only
                // doSaveFormSubmit redirects it to the local post path.
                out.println( "<form method=\"post\" name=\"AddForm\" action=\"http://bugs.example/SixDegrees/BetaReport/BugReport.asp\" >" );
        
        out.println( "<div class=\"main\">" );
        // The textarea's name, usercomments, becomes a request parameter that
        // handlePostedBugReport writes into the saved report.
        out.println( "<TEXTAREA NAME=\"usercomments\" ROWS=10 COLS=70>Please describe the nature of the bug, what you were doing when the bug occurred, and any additional comments.  We appreciate your help in making Six Degrees a better product.</TEXTAREA>");

        for(int x=0;x<2;x++) {
            out.println( "<p></p>");
        }            
        out.println( "<b>");
        out.println( "<p><a href=\"javascript:void(0)\"\tonClick=\"return doFormSubmit()\">Send Bug Report</a></p>");        
        
        out.println( "<p><a href=\"/sixdegrees/errorreport/log\">View Six Degrees Log</a></p>");
        out.println( "<p><a href=\"/sixdegrees/errorreport/exceptionlog\">View Exception Log</a></p>");        
        
        out.println( "<p><a href=\"javascript:void(0)\"\tonClick=\"return doSaveFormSubmit()\">Save Bug Report</a></p>");
        
        out.println( "<p><a href=\"/sixdegrees/errorreport/list\">View List of Saved Reports</a></p>");
        
        out.println( "</div>" );
        out.println( "</b>" );
        
        thefile=null;
        try {
            if ((ready)&&(bSixDegreesLogExists)) {
            
                
                FileReader in = new FileReader(theSDLog.getAbsolutePath());
                StringBuffer sb = new StringBuffer();
                int c;
                
                while ((c = in.read()) != -1) {
                  if ((char)c == '\n') {
                    sb.append('\n');
                  } else sb.append((char)c);
                }
                in.close();
                thefile=sb.toString();
                // The whole log goes into a double-quoted value attribute. escapeHtml replaces the
                // quotes and angle brackets, so log text cannot end the attribute or the tag
                // early.
                out.println("<input type=\"hidden\" name=\"sdlog\" value=\"" + escapeHtml(thefile) + "\"/>");

            }
        }
        catch (IOException e) {
            SixDegreesException.mLog.error( " Could not read in file " + theSDLog.getAbsolutePath() + ".  " );
        }        
        thefile=null;
        try {           
            if ((ready)&&(bExceptionLogExists)) {
                FileReader in = new FileReader(theExceptionLog.getAbsolutePath());
                StringBuffer sb = new StringBuffer();
                int c;
                
                while ((c = in.read()) != -1) {
                  if ((char)c == '\n') {
                    sb.append('\n');
                  } else sb.append((char)c);
                }
                in.close();
                thefile=sb.toString();                
                // Same as the main log, under the field name exlog; both fields arrive as ordinary
                // form parameters when the form is submitted.
                out.println("<input type=\"hidden\" name=\"exlog\" value=\"" + escapeHtml(thefile) + "\"/>");                
            }            
        }
        catch (IOException e) {
            SixDegreesException.mLog.error( " Could not read in file " + theExceptionLog.getAbsolutePath() + ".  " );
        }        
        
        
        out.println("</form>");
        
            
        out.println( "\t\t</td>\t" );
        out.println( "</tr>" );
        out.println( "</table>" );
        
        for(int x=0;x<6;x++) {
            out.println( "<p></p>");
        }          
        out.println( "</body>" );
        out.println( "</html>" );        
        
        return;
    }
    
    /**
     * Lists every log4j category with a priority selector. The no-cache headers and meta tags make
     * the page rebuild when the browser returns to it after the update redirect. The relative form
     * action "log4j_set", resolved against /sixdegrees/test/log4j_list, posts to
     * /sixdegrees/test/log4j_set, which doPost matches.
     */
    protected void generateCategoryList(HttpServletRequest req, HttpServletResponse resp, Locale locale) 
    throws IOException {
        // Set the header information to prevent
        // caching
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);

        // Output the html page
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();

        out.println("<html>");
        out.println("<head>");
        out.println("<title>Log4J Categories</title>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
        out.println("<meta HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
        out.println("<meta HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
        out.println("</head>");
        out.println("<body bgcolor=\"#FFFFFF\" text=\"#000000\">");
        out.println("<form action=\"log4j_set\" method=\"post\" name=\"log4jCategories\">");
        out.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"2\">");
        out.println("<tr>");
        out.println("<td><b>Category Name</b></td>");
        out.println("<td>&nbsp;</td>");
        out.println("<td><b>Priority Level</b></td>");
        out.println("<td>&nbsp;</td>");
        out.println("<td><b>Change Level</b></td>");
        out.println("<td>&nbsp;</td>");
        out.println("<td><b>Appenders</b></td>");
        out.println("</tr>");
        // Add one row for each Category
        buildCategoryRows(out);
        out.println("</table>");
        out.println("<br><input type=\"submit\" name=\"Update\" value=\"Update\">");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");           
        
        return;
    }    
  
    
    /**
     * Writes key/value rows for two exception resource bundles, one after the other. Only tr
     * elements are written, with no surrounding table, so the output is meant to be included into
     * a page that supplies it, as the /control include route does.
     */
    protected void generateErrorList(HttpServletRequest req, HttpServletResponse resp, Locale locale) 
    throws ServletException, IOException {
       
        // A missing bundle throws MissingResourceException, which is unchecked and propagates out
        // of the request.
        ResourceBundle errorMessages = ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources", locale);
        errorMessages.getLocale();
     
        PrintWriter out = resp.getWriter();
        resp.setContentType("text/plain");
        String tempStr=null;
        
        out.println("<tr><td colspan=\"2\"><b>Foundation Layer</b></td>");
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td>KEY");
        out.println("</td>");
        out.println("<td>VALUE");
        out.println("</td>");
        out.println("</tr>");            
        
        
        // Lets try sorting
        Map theMap = Collections.synchronizedSortedMap( new TreeMap() );
        for (Enumeration e = errorMessages.getKeys(); e.hasMoreElements(); ) {
            tempStr = (String)e.nextElement();
            theMap.put( tempStr, tempStr );
        }
        
        for (Iterator it = theMap.values().iterator(); it.hasNext(); ) {
            
            String key = (String)it.next();
            
            // keys without a double space get an ID header row
            if (key.indexOf("  ") == -1) {
                out.println("<tr><td colspan=\"2\" bgcolor=\"#7FEFEF\">ID = <b><i>" + key + "</i></b></td></tr>");
                out.println("<tr><td>");
            } else out.println("<tr><td>");
            
            out.println(key + "</td>");                
            out.println("<td>" + errorMessages.getString(key) + "</td>");
            out.println("</tr>");            
        }
           
        // The second bundle goes through the same header, sort and row steps under its own section
        // heading.
        ResourceBundle errorMessages2 = ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources", locale);
        errorMessages2.getLocale();
      
        out.println("<tr><td colspan=\"2\"><b> </b></td></tr>");
        out.println("<tr><td colspan=\"2\"><b>Cantina Layer</b></td></tr>");
        out.println("<tr><td colspan=\"2\"><b> </b></td></tr>");
        out.println("<tr>");
        out.println("<td>KEY");
        out.println("</td>");
        out.println("<td>VALUE");
        out.println("</td>");
        out.println("</tr>");            
        tempStr=null;
        // A fresh map keeps the first bundle's keys from being listed again under the second
        // heading.
        theMap = Collections.synchronizedSortedMap( new TreeMap() );
        for (Enumeration e = errorMessages2.getKeys(); e.hasMoreElements(); ) {
            tempStr = (String)e.nextElement();
            theMap.put( tempStr, tempStr );
        }
        
        for (Iterator it = theMap.values().iterator(); it.hasNext(); ) {
            
            String key = (String)it.next();
            
            // keys without a double space get an ID header row
            if (key.indexOf("  ") == -1) {
                out.println("<tr><td colspan=\"2\" bgcolor=\"#7FEFEF\">ID = <b><i>" + key + "</i></b></td></tr>");
                out.println("<tr><td>");
            } else out.println("<tr><td>");
            
            out.println(key + "</td>");
            out.println("<td>" + errorMessages2.getString(key) + "</td>");
            out.println("</tr>");            
        }
        
        return;
    }    
    
    
    /**
     * Shows Exception.log under the container home's logs directory inside a pre block. If the
     * home or the file does not exist, the page still renders with the text null in place of the
     * log.
     */
    protected void generateExceptionLogPage(HttpServletRequest req, HttpServletResponse resp, Locale locale)
    throws ServletException, IOException {
        String theException=null;
        File theLogDir=null,theExceptionLog=null;
        boolean ready=true, bExceptionLogExists=false;
        
        req.getPathInfo();
        
        resp.setContentType( "text/html");
        
        String tomcathome=System.getProperty( mTomcatHome );

        File tomcathomefile=new File( tomcathome);

        File tomcatCanonical=new File( tomcathomefile.getCanonicalPath() );
        if (! tomcatCanonical.exists()) {
            ready=false;
        } else {
            
            theLogDir = new File( tomcatCanonical, "logs");
            if (theLogDir.exists()) {
                theExceptionLog=new File( theLogDir, "Exception.log");                
                if (theExceptionLog.exists()) bExceptionLogExists=true;                                
            }
        
        }
        
        
        PrintWriter out=resp.getWriter();      
        
            
        out.println( "<html>" );
        out.println( "<head>" );
        out.println( "<link rel=\"stylesheet\" href= \"/sixdegrees/demo.css\">" );        
        out.println( "<title>Six Degrees Exception Log</title>" );
        out.println( "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">" );        
        out.println( "</head>" );
        out.println( "<!-- *****start: page header *****-->" );
        out.println( "<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">" );
        out.println( "" );
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#ffffff\" width=\"100%\" height=\"20\">&nbsp;</td>" );
        out.println( "\t</tr>\t" );
        out.println( "\t<tr>" );
        out.println( "\t<td bgcolor=\"#ffffff\" align=\"center\" valign=\"top\">" );
        out.println( "\t\t<img src=\"/sixdegrees/title.gif\" width=\"390\" height=\"60\" alt=\"\" border=\"0\"></td>" );
        out.println( "\t" );
        out.println( "\t</tr>" );
        out.println( "" );
        out.println( "    <tr>" );
        out.println( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        out.println( "     </td>\t" );
        out.println( "    </tr>" );
        out.println( "\t<!-- Start: page title -->" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#4660B3\" height=\"40\" valign=\"middle\" nowrap colspan=\"4\" align=\"left\">" );
        out.println( "\t\t\t\t<div class=\"titleHead\">" );
        out.println( "\t\t\t\t<b>" );
        out.println( "\t\t\t\tSix Degrees Exception Log File" );
        out.println( "\t\t\t\t</b>" );
        out.println( "\t\t\t</div>" );
        out.println( "\t\t</td>\t" );
        out.println( "\t<!-- End: page title -->" );        
        out.println( "</tr>" );
        out.println( "</table>" );
        out.println( "<!-- *****end: page header *****-->" );
        
        for(int x=0;x<6;x++) {
            out.println( "<p></p>");
        }
        
        // The value stays null unless the file exists and is read in full; a read error is logged
        // with its stack trace.
        theException=null;           
        try {
            if ((ready)&&(bExceptionLogExists)) {
                FileReader in = new FileReader(theExceptionLog.getAbsolutePath());
                StringBuffer sb = new StringBuffer();
                int c;
                
                while ((c = in.read()) != -1) {
                  if ((char)c == '\n') {
                    sb.append('\n');
                  } else sb.append((char)c);
                }
                in.close();
                theException=sb.toString();
            }
        }
        catch (IOException e) {
            SixDegreesException.mLog.error( " Could not read in Exception Log " , e);
        }        
        
        for(int x=0;x<6;x++) {
            out.println( "<p></p>");
        }
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );        
        out.println( "<tr>" );
        out.println( "<td>" );
        out.println( "<p><pre>" +escapeHtml(theException) + "</pre></p>" );
        out.println( "</td>" );        
        out.println( "</tr>" );
        out.println( "</table>");        
        out.println( "</body>" );
        out.println( "</html>" );        
        
        return;
        
    }
    
    
    /**
     * Writes a two-colour bar and a table of JVM total, free and process memory, plus the
     * memory-logging state and links to toggle it. Sizes are passed to writeSize, a browser-side
     * function that must come from a script the page loads; the raw byte count is printed
     * alongside in parentheses.
     */
    private void generateHeapTable( PrintWriter out )
    throws ServletException, IOException {
    
        out.println("<h3>Java Virtual Machine Usage:</h3>");
        out.println( "<table border=\"0\" cellpadding=\"8\">");
        out.println( "<tr>");
                
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();                
        long theprocess=JNIService.getProcessSize();
        
        // The product is taken as a long (100L) so it cannot overflow int, and the integer
        // division truncates. For total 67108864 and free 16777216 the used share is
        // 50331648*100/67108864 = 75, so free is 25. Values stay between 0 and 100, which fits in
        // a byte; the two numbers become the bar cell widths.
        byte used =(byte)(int)((totalMemory - freeMemory) * 100L / totalMemory);
        byte free = (byte)(100-used);             

        out.println( "<td>");      
        out.println( "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        out.println( "<tr height=\"50\">");
        out.println( "<td bgcolor=\"#7FEFEF\" width=\"" + used + "\">" );
        out.println( "<img src=\"images/invisibledot.gif\" height=\"10\" width=\"1\"/>");
        out.println( "</td>");
        out.println( "<td bgcolor=\"blue\" width=\"" + free + "\">");
        out.println( "<img src=\"images/invisibledot.gif\" height=\"10\" width=\"1\"/>");
        out.println( "</td>");
        out.println( "</tr>");
        out.println( "</table>");
        out.println( "</td>");
        out.println( "<td>");
        out.println( "<table border=\"0\" cellpadding=\"2\">");
        out.println( "<tr>");
        out.println("<td><b>Total</b></td>");
        out.println("<td><script language=\"JavaScript\">writeSize(" + totalMemory + ");</script></td>");
        out.println("<td>(<i>" + totalMemory + "</i>)</td>");
        out.println( "</tr>");
        out.println( "<tr>" );
        out.println("<td><b>Free</b></td>");
        out.println("<td><script language=\"JavaScript\">writeSize(" + freeMemory + ");</script></td>");
        out.println("<td>(<i>" + freeMemory + "</i>)</td>");
        out.println( "</tr>" );
        out.println( "<tr>");
        out.println("<td><b>Process</b></td>");
        out.println("<td><script language=\"JavaScript\">writeSize(" + theprocess + ");</script></td>");
        out.println("<td>(<i>" + theprocess + "</i>)</td>");
        out.println( "</tr>" );
        
        out.println("<tr>");
        out.println("<td><b>Memory Logging:</b></td>");
        // Shows ON only when the thread still exists and its flag is set; a cleared thread reads
        // as OFF.
        if ((null != memoryLogThread )&&(memoryLogThread.getLogMemory())) {
            out.println( "<td>ON</td>");
        } else {
            out.println( "<td>OFF</td>" );
                    
        }
        out.println("<td>-</td>");
        out.println( "</tr>");
        
        
        out.println( "</table>");
        out.println( "</td>");
        out.println( "</tr>");
        out.println( "</table>");
        
        out.println( "<a href=\"/sixdegrees/test/logMemoryOn\">Turn memory logging ON</a><br>");
        out.println( "<a href=\"/sixdegrees/test/logMemoryOff\">Turn memory logging OFF</a><br>");    
        
    }

    /**
     * Writes a fixed explanation and a table of links. Each link targets a /sixdegrees/test
     * sub-path that doGet handles.
     */
    private void generateJniTestTable( PrintWriter out )
    throws ServletException, IOException {
    
        out.println( "<h3>Tests for JNI components:</h3>");
        out.println( "<div class=\"main\">");
        out.println( " <p>The following tests are a bit more complicated and require some explanation." +
            "<p>First, the following tests are <b>only</b> active if you are running a version of the " +
            "local brain which has the TEST_NATIVE_METHODS variable set to <b>true</b>.<p>Now normally the "+
            "native JNI (C++) libraries are loaded when tomcat starts and the servlets initialized.  If you " +
            "are running in the normal build, running any of the following tests after the web server has started " +
            "up will result in errors - they will be logged in the SixDegrees.log and/or the Exceptions.log.<p>" + 
            "If you are running a version of the localbrain which has set the JNIService.USE_NATIVE_METHODS " +
            "to <b>false</b> and made non-static then you will <b>not</b> load the native JNI libraries at " +
            "startup nor sync files and emails.  In this scenario you can start up the JNI piece-by-piece, " +
            "analyzing the results at each step.<p>Typically you are expecteed to proceed from top to bottom when testing<p>" );
        out.println( "<table border=\"0\" cellpadding=\"8\">");
        out.println( "<tr>");
        out.println( "<td>");
        out.println( "<table border=\"2\" cellpadding=\"2\">");
        out.println( "<tr>" );
        out.println( "<td><b>Action</b></td>");
        out.println( "<td><b>Expected Behavior</b></td>");
        out.println( "</tr>" );
        
        out.println( "<tr>");
        out.println( "<td><a href=\"/sixdegrees/test/load_jni_service\">Load JNI Service</a></td>" );
        out.println( "<td>Load the JNIService native libraries into memory</td>" );
        out.println( "</tr>");
        
        out.println( "<tr>");
        out.println( "<td><a href=\"/sixdegrees/test/load_file_agent\">Load File Agent (win only) </a></td>" );
        out.println( "<td>Load the File Agent JNI native libraries for windows</td>" );
        out.println( "</tr>");
        
        out.println( "<tr>");
        out.println( "<td><a href=\"/sixdegrees/test/file_agent_test_one\">File Agent Test   1 (win only) </a></td>" );
        out.println( "<td>Run FileAgentWin.getRecentFiles() one thousand (1000) times. This native method will " +
            "get recent docs on the windows machine and make one callback per file into the java to add " +
            "this value to a hashtable.  This method is used when syncing with the file system</td>" );        
        out.println( "</tr>");

        out.println( "<tr>");
        out.println( "<td><a href=\"/sixdegrees/test/file_agent_test_two\">File Agent Test   2 (win only) </a></td>" );
        out.println( "<td>Same as Test 1 EXCEPT that we used a special \"stubbed\" version of " +
            "getRecentFiles().  This native really does nothing - we are just testing the JNI interface. </td>" );        
        out.println( "</tr>");

        out.println( "<tr>");
        out.println( "<td><a href=\"/sixdegrees/test/file_agent_test_three\">File Agent Test   3 (win only) </a></td>" );
        out.println( "<td>Same as Test 1 EXCEPT that we used a special \"in-between\" version of " +
            "getRecentFiles().  This native does everything as the normal method EXCEPT return " +
            "a string to the java side. </td>" );        
        out.println( "</tr>");

        out.println( "<tr>");
        out.println( "<td><a href=\"/sixdegrees/test/file_agent_test_four\">File Agent Test   4 (win only) </a></td>" );
        out.println( "<td>The infrastructure of Test 1 WITHOUT actually calling getRecentFile() at all!  " +
            "Testing the effect of the java test itself on memory - without the native call. </td>" );        
        out.println( "</tr>");
        
        out.println( "<tr>");
        out.println( "<td><a href=\"/sixdegrees/test/load_outlook_agent\">Load Outlook Agent (windows only) </a></td>" );
        out.println( "<td>Load the Outlook Agent JNI native libraries</td>" );
        out.println( "</tr>");        
        
        out.println( "</table>");
        out.println( "</td>");
        out.println( "</tr>");        
        out.println( "</table>");
        out.println( "</div>");    
    }    
    
    /**
     * Lists the files in the bugreports directory under the persistence manager's storage
     * directory, oldest modification first. Each file links back to this servlet's saved-report
     * route. The directory is created on first use.
     */
    protected void generateListOfSubmittedBugReports( HttpServletRequest req, 
            HttpServletResponse resp, Locale locale) 
            throws ServletException, IOException {

        PersistenceManager theManager = null;
        File storageDirPath = null;

        try {
            theManager=PersistenceManager.getInstance();
            storageDirPath = theManager.getStorageDirectory();
        } catch (SixDegreesException e) {
            e.logException( "Cannot get an instance of of the Persistence Manager");
            throw new ServletException( "Cannot get an instance of of the Persistence Manager");
        }        
        
        req.getPathInfo();
        
        resp.setContentType( "text/html");
        File bugdir = new File( storageDirPath, "bugreports");

        if (! bugdir.exists()) {
                // mkdir creates only the last level, so the storage directory itself must already
                // exist; if creation fails the request ends with a ServletException.
                if (! bugdir.mkdir() ) 
                    throw new ServletException("Cannot create directory " + bugdir.getAbsolutePath() );            
            
        }
        if (!bugdir.exists()) {
            PrintWriter out=resp.getWriter();
            out.println( "<html>" );
            out.println( "<body>" );            
            out.println( "<head>" );
            out.println( "<title>Error</title>" );
            out.println( "</head>" );
            out.println( "<body>" );
            
            out.println( "<p>Directory " + bugdir.getPath() + " does not exist</p>");
            
            out.println( "</body>" );
            out.println( "</html>" );
            return;
        }
        
        
        PrintWriter out=resp.getWriter();
        
            
        out.println( "<html>" );
        out.println( "<body>" );
        out.println( "<head>" );
        out.println( "<title>Bugs!!</title>" );
        out.println( "<link rel=\"stylesheet\" href= \"/sixdegrees/demo.css\">" );
        out.println( "</head>" );
        out.println( "<!-- *****start: page header *****-->" );
        out.println( "<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">" );
        out.println( "" );
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#ffffff\" width=\"100%\" height=\"20\">&nbsp;</td>" );
        out.println( "\t</tr>\t" );
        out.println( "\t<tr>" );
        out.println( "\t<td bgcolor=\"#ffffff\" align=\"center\" valign=\"top\">" );
        out.println( "\t\t<img src=\"/sixdegrees/title.gif\" width=\"390\" height=\"60\" alt=\"\" border=\"0\"></td>" );
        out.println( "\t" );
        out.println( "\t</tr>" );
        out.println( "" );
        out.println( "    <tr>" );
        out.println( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        out.println( "     </td>\t" );
        out.println( "    </tr>" );
        out.println( "\t<!-- Start: page title -->" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#4660B3\" height=\"35\" valign=\"middle\" nowrap colspan=\"4\" align=\"left\">" );
        out.println( "\t\t\t\t<div class=\"titleHead\">" );
        out.println( "\t\t\t\t<b>" );
        out.println( "\t\t\t\tSix Degrees Bug Reports" );
        out.println( "\t\t\t\t</b>" );
        out.println( "\t\t\t</div>" );
        out.println( "\t\t</td>\t" );
        out.println( "</tr>" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#4660B3\" height=\"95\" valign=\"middle\"  colspan=\"4\" align=\"left\">" );
        out.println( "\t\t\t\t<div class=\"titleBody\">" );
        out.println( "Here are the bug reports that you have saved.  Click on one to review it." );        
        out.println( "\t\t\t</div>" );
        out.println( "\t\t</td>\t" );
        out.println( "\t<!-- End: page title -->" );
        out.println( "</tr>" );
        out.println( "    <tr>" );
        out.println( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        out.println( "     </td>\t" );
        out.println( "    </tr>" );
        out.println( "</table>" );
        out.println( "<!-- *****end: page header *****-->" );        
        
        Date date = new Date();
        String dt = date.toString();
        // The current server time is printed above the list.
        out.println(dt + "<p></p>");
        File bugreports[] = bugdir.listFiles();
        // sort this list by modification date - oldest first
        Arrays.sort( bugreports, new modDateComparator() );
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
        out.println( "<td>" );
        out.println( "</td>" );
        for(int x=0;x<bugreports.length;x++) {
            out.println( "<tr>" );
            out.println( "<td>" );
            // The link path /sixdegrees/errorreport/file/NAME reaches doGet's /file branch.
            // generateSavedBugReportPage then takes NAME, the text after the last slash, as the
            // file to serve.
            out.println("Bug report <a href=\"/sixdegrees/errorreport/file/" + bugreports[x].getName() + "\">" + bugreports[x].getName() + "</a>" );
            out.println( "</td>" );
            out.println( "</tr>" );
        }
        out.println( "</table>" );
        for(int x=0;x<6;x++) {
            out.println( "<p></p>");
        }          
        
        
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
        out.println( "<tr>" );
        out.println( "\t\t<td valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        out.println( "\t\t</td>\t" );
        out.println( "</tr>" );
        out.println( "</table>" );        
        
        out.println( "</body>" );
        out.println( "</html>" );        
        
        return;
    }   
    
    /**
     * Written for callers that fail the locality check. It reuses the shared header table, and
     * doGet sets the 403 status after this returns.
     */
    protected void generateNotLocalHostPage( HttpServletRequest req, 
            HttpServletResponse resp, Locale locale) 
            throws ServletException, IOException {
        
        // this is the stream we are going to load content to
        PrintWriter aWriter=resp.getWriter();
        
            
        aWriter.println( "<html>" );
        aWriter.println( "<head>" );
        aWriter.println( "<link rel=\"stylesheet\" href=\"/sixdegrees/demo.css\">" );        
        aWriter.println( "<title>Six Degrees Error Page</title>" );
        aWriter.println( "<script language=\"JavaScript1.2\" "+
                "src=\"http://localhost:15153/file/util.js\"></script>" );
        aWriter.println( "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">" );             
        aWriter.println( "</head>" );
        aWriter.println( "<!-- *****start: page header *****-->" );
        aWriter.println( "<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">" );
        aWriter.println( "" );
        aWriter.println( "<!-- *****end: page header *****-->" );        
        
        generatePageHeaderTable( aWriter, "Six Degrees Error Page" );
        aWriter.println( "<div class=\"main\">" );
        aWriter.println( "<b>" );
        aWriter.println( "You are not authorized to access this area of the local brain.  " +
            "<p>Your attempt has been logged.<p>Have a nice day" );
        aWriter.println( "</div>"); 
        aWriter.println( "</b>" );
        aWriter.println( "</body>" );
        aWriter.println( "</html>" );
        
        return;
    }         
    
            
    /**
     * Writes the common banner table with the title in its heading cell. The title is inserted
     * without escaping; every caller passes a fixed string.
     */
    private void generatePageHeaderTable( PrintWriter aPWriter, String aTitle )
    throws ServletException, IOException {
        aPWriter.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
        aPWriter.println( "\t<tr>" );
        aPWriter.println( "\t\t<td bgcolor=\"#ffffff\" width=\"100%\" height=\"20\">&nbsp;</td>" );
        aPWriter.println( "\t</tr>\t" );
        aPWriter.println( "\t<tr>" );
        aPWriter.println( "\t<td bgcolor=\"#ffffff\" align=\"center\" valign=\"top\">" );
        aPWriter.println( "\t\t<img src=\"/sixdegrees/title.gif\" width=\"390\" height=\"60\" alt=\"\" border=\"0\"></td>" );
        aPWriter.println( "\t" );
        aPWriter.println( "\t</tr>" );
        aPWriter.println( "" );
        aPWriter.println( "    <tr>" );
        aPWriter.println( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        aPWriter.println( "     </td>\t" );
        aPWriter.println( "    </tr>" );
        aPWriter.println( "\t<!-- Start: page title -->" );
        aPWriter.println( "\t<tr>" );
        aPWriter.println( "\t\t<td bgcolor=\"#4660B3\" height=\"40\" valign=\"middle\" nowrap colspan=\"4\" align=\"left\">" );
        aPWriter.println( "\t\t\t\t<div class=\"titleHead\">" );
        aPWriter.println( "\t\t\t\t<b>" );
        aPWriter.println( "\t\t\t\t" + aTitle );
        aPWriter.println( "\t\t\t\t</b>" );
        aPWriter.println( "\t\t\t</div>" );
        aPWriter.println( "\t\t</td>\t" );
        aPWriter.println( "\t<!-- End: page title -->" );
        aPWriter.println( "</tr>" );
        aPWriter.println( "</table>" );
        
    }
        
    /**
     * Serves a saved report as it is stored. The report name is the path info after its last
     * slash, so "/file/abc" reads bugreports/abc. doGet only routes here when the path info starts
     * with /file, so a slash is always present.
     */
    protected void generateSavedBugReportPage(HttpServletRequest req, HttpServletResponse resp, Locale locale)
    throws ServletException, IOException {

        String theFile=null;
        
        File aBugReport=null;
        
        PersistenceManager theManager = null;
        File storageDirPath = null;

        try {
            theManager=PersistenceManager.getInstance();
            storageDirPath = theManager.getStorageDirectory();
        } catch (SixDegreesException e) {
            e.logException( "Cannot get an instance of of the Persistence Manager");
            throw new ServletException( "Cannot get an instance of of the Persistence Manager");
        }        
        
        String thepostfile = req.getPathInfo();
         
        resp.setContentType( "text/html");
        
        String justTheEnd = null;
        if (thepostfile.lastIndexOf( '/' ) != -1) justTheEnd=thepostfile.substring( 
            thepostfile.lastIndexOf( '/') + 1, thepostfile.length() );
        File bugreportdir = new File( storageDirPath, "bugreports");
        if (! bugreportdir.exists()) {
            PrintWriter out=resp.getWriter();
            out.println( "<html>" );
            out.println( "<body>" );            
            out.println( "<head>" );
            out.println( "<title>Error</title>" );
            out.println( "</head>" );
            out.println( "<body>" );
            
            out.println( "<p>Directory " + bugreportdir.getPath() + " does not exist</p>");
            
            out.println( "</body>" );
            out.println( "</html>" );
            return;
        }
        
        // Only the final segment is used, so "/file/x/y" resolves to bugreports/y.
        aBugReport= new File( bugreportdir, justTheEnd);                        
        
        // The saved file already holds a complete HTML page
        theFile=fileToString(  aBugReport.getCanonicalPath() );
        // A null result means the file could not be read, for example because it does not exist,
        // and the client gets a 404 with no page body.
        if (theFile == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        PrintWriter out=resp.getWriter();
        out.println( theFile);
        
        return;
    }    
    
    
    /**
     * Shows SixDegrees.log from the container home's logs directory inside an escaped pre block.
     * It uses the same banner and spacing as the exception-log page.
     */
    protected void generateSixDegreesLogPage(HttpServletRequest req, HttpServletResponse resp, Locale locale)
    throws ServletException, IOException {
        String theLog=null;
        File theLogDir=null,theSDLog=null,theExceptionLog=null;
        boolean ready=true, bSixDegreesLogExists=false, bExceptionLogExists=false;
        
        req.getPathInfo();
        
        resp.setContentType( "text/html");
        
        String tomcathome=System.getProperty( mTomcatHome );

        File tomcathomefile=new File( tomcathome);

        File tomcatCanonical=new File( tomcathomefile.getCanonicalPath() );
        if (! tomcatCanonical.exists()) {
            ready=false;
        } else {
            
            theLogDir = new File( tomcatCanonical, "logs");
            if (theLogDir.exists()) {
                theSDLog=new File( theLogDir, "SixDegrees.log");
                if (theSDLog.exists()) bSixDegreesLogExists=true;
            }
        
        }
        
        PrintWriter out=resp.getWriter();
        
        
            
        out.println( "<html>" );
        out.println( "<head>" );
        
        out.println( "<link rel=\"stylesheet\" href= \"/sixdegrees/demo.css\">" );
        out.println( "<title>Six Degrees Log</title>" );
        out.println( "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">" );        
        out.println( "</head>" );
        out.println( "<!-- *****start: page header *****-->" );
        out.println( "<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">" );
        out.println( "" );
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#ffffff\" width=\"100%\" height=\"20\">&nbsp;</td>" );
        out.println( "\t</tr>\t" );
        out.println( "\t<tr>" );
        out.println( "\t<td bgcolor=\"#ffffff\" align=\"center\" valign=\"top\">" );
        out.println( "\t\t<img src=\"/sixdegrees/title.gif\" width=\"390\" height=\"60\" alt=\"\" border=\"0\"></td>" );
        out.println( "\t" );
        out.println( "\t</tr>" );
        out.println( "" );
        out.println( "    <tr>" );
        out.println( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        out.println( "     </td>\t" );
        out.println( "    </tr>" );
        out.println( "\t<!-- Start: page title -->" );
        out.println( "\t<tr>" );
        out.println( "\t\t<td bgcolor=\"#4660B3\" height=\"40\" valign=\"middle\" nowrap colspan=\"4\" align=\"left\">" );
        out.println( "\t\t\t\t<div class=\"titleHead\">" );
        out.println( "\t\t\t\t<b>" );        
        out.println( "\t\t\t\tSix Degrees Log File" );
        out.println( "\t\t\t\t</b>" );
        out.println( "\t\t\t</div>" );
        out.println( "\t\t</td>\t" );
        out.println( "\t<!-- End: page title -->" );
        out.println( "</tr>" );
        out.println( "</table>" );
        out.println( "<!-- *****end: page header *****-->" );        
        
        for(int x=0;x<6;x++) {
            out.println( "<p></p>");
        }
        
        // If the file is missing, theLog stays null and the page shows the text null.
        theLog=null;        
        try {
            if ((ready)&&(bSixDegreesLogExists)) {
            
                FileReader sixdegreesReader = new FileReader(theSDLog.getAbsolutePath());
                StringBuffer sb = new StringBuffer();
                int c;
                
                while ((c = sixdegreesReader.read()) != -1) {
                  if ((char)c == '\n') {
                    sb.append('\n');
                  } else sb.append((char)c);
                }
                sixdegreesReader.close();
                theLog=sb.toString();
            }
        }
        catch (IOException e) {
            SixDegreesException.mLog.error( " Could not read in Six Degrees Log File " , e);
        }        
        
        try {           
            if ((ready)&&(bExceptionLogExists)) {
                FileReader in = new FileReader(theExceptionLog.getAbsolutePath());
                StringBuffer sb = new StringBuffer();
                int c;
                
                while ((c = in.read()) != -1) {
                  if ((char)c == '\n') {
                    sb.append('\n');
                  } else sb.append((char)c);
                }
                in.close();
                sb.toString();
                
            }            
        }
        catch (IOException e) {
        }        

        
        
        for(int x=0;x<6;x++) {
            out.println( "<p></p>");
        }
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );        
        out.println( "<tr>" );
        out.println( "<td>" );
        out.println( "<p><pre align=\"left\">" +escapeHtml(theLog) + "</pre></p>" );        
        out.println( "</td>" );                
        out.println( "</tr>" );        
        out.println( "</table>");
        out.println( "</body>" );
        out.println( "</html>" );        
        
        
        return;
        
    }    
    
    /**
     * Builds the test console: the banner, the two allocation forms, the heap table, a form that
     * posts an empty request to the XML-RPC servlet path, the null-out form, the JNI test table,
     * the log links and the system properties. The forms use GET on /sixdegrees/test sub-paths, so
     * doGet's test branch runs them.
     */
    protected void generateTestingPage(HttpServletRequest req, HttpServletResponse resp, Locale locale) 
    throws ServletException, IOException {
       
        // this is the stream we are going to load content to
        resp.setContentType("text/html");
        PrintWriter out=resp.getWriter();
        
        out.println( "<html>" );
        out.println( "<head>" );
        out.println( "<link rel=\"stylesheet\" href= \"/sixdegrees/demo.css\">" );
        out.println( "<title>Six Degrees Testing Page</title>" );
        out.println( "<script language=\"JavaScript1.2\" "+
                "src=\"http://localhost:15153/file/util.js\"></script>" );
        out.println( "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">" );             
        out.println( "</head>" );
        out.println( "<!-- *****start: page header *****-->" );
        out.println( "<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">" );
        out.println( "" );
        out.println( "<!-- *****end: page header *****-->" );        
        
        generatePageHeaderTable( out, "Six Degrees Testing Page" );

        out.println( "<div class=\"main\">" );
        out.println( "<b>" );
        
        // Each allocation form submits to its test path, which adds an array to the static test
        // table and redirects back to this page, so the heap table reflects the new usage.
        out.println( "<form method=\"get\" action=\"/sixdegrees/test/add_one_mb_to_java\" >");
        out.println( "<p>This test will try to allocate a 1 MB java object." +
            "  You should see the heap values adjust according - and you should get an out-of-memory exception" +
            " if you try to increase beyond your maximum heap size (usually 64 MB)<p>");
        out.println( "<input type=\"submit\" value=\"add 1 MB\"/>");
        out.println( "</form>"); 
        
        out.println( "<form method=\"get\" action=\"/sixdegrees/test/add_ten_mb_to_java\" >");
        out.println( "<p>This test will try to allocate a 10 MB java object." +
            "  You should see the heap values adjust according - and you should get an out-of-memory exception" +
            " if you try to increase beyond your maximum heap size (usually 64 MB)<p>");
        out.println( "<input type=\"submit\" value=\"add 10 MB\"/>");
        out.println( "</form>"); 
        out.println( "</div>" );
        out.println( "</b>" );        
        generateHeapTable( out );
        
        out.println( "<div class=\"main\">");        
        out.println( "<form method=\"post\" name=\"AddForm\" action=\"/XMLRPC/RPC\" >");
        out.println( "<p>The following test hits the XMLRPC/RPC servlet path with an EMPTY POST." +
            "  You should see XML returned indicating that a null pointer was thrown - " +
            "at least that is the implementation at the time of this writing.<p>");
        out.println( "<input type=\"submit\" value=\"hit xmlrpc servlet\"/>");
        out.println( "</form>");
        out.println( "<form method=\"get\" action=\"/sixdegrees/test/make_memtest_obj_null\" >");
        out.println( "<p>The add-1-mb and add-10-mb buttons take up heap space by allocating " +
            "memory in a memory test object.  The button below will make that memory" +
            " test object available for garbage collection by setting it to null.  By doing this you " +
            "do not necessarily immediately free up some heap space - but if you are near the heap max" +
            " and then try to add too much memory by hitting the add-10-mb button you should see that the add" +
            " will succeed this time rather than throwing an exception.  This is because the VM will" +
            " garbage collect before throwing an out-of-memory exception and will reclaim the space used by" +
            " the test memory object.  If this object was the reason you were nearly out of memory - meaning " +
            " you had been testing with it - you should then have enough free heap to allocate the new test" +
            " memory object!<p>");
        out.println( "<input type=\"submit\" value=\"null out test memory\"/>");
        out.println( "</form>");        
        out.println( "</div>" );        
        generateJniTestTable( out );
        out.println( "<div class=\"main\">" );
        out.println( "<p><a href=\"/sixdegrees/errorreport/log\">View Six Degrees Log</a></p>");
        out.println( "<p><a href=\"/sixdegrees/errorreport/exceptionlog\">View Exception Log</a></p>");        
        out.println( "</div>" );
        
        out.println( "<h3>Current VM System Properties</h3>" );
        // Passes true to get the HTML table form of the properties, not the plain key = value
        // lines used for logging.
        out.println( this.getSystemPropertiesAsString( true ) );
        
        out.println( "</body>" );
        out.println( "</html>" );           

        
        return;
    }
    
    
    /**
     * Builds a fresh Vector of fifteen fixed people each call, in the order listed; doEvent uses
     * it for the developers noun.
     */
    private Collection getDevelopers() {
        Vector vector;

        vector = new Vector();
        
        vector.addElement( createPerson("Ada", "Alder") );    
        vector.addElement( createPerson("Bea", "Birch") );    
        vector.addElement( createPerson("Cal", "Cedar") );    
        vector.addElement( createPerson("Dee", "Dogwood") );    
        vector.addElement( createPerson("Eve", "Elm") );    
        vector.addElement( createPerson("Fay", "Fir") );    
        vector.addElement( createPerson("Gus", "Gum") );    
        vector.addElement( createPerson("Hal", "Hazel") );    
        vector.addElement( createPerson("Ivy", "Ironwood") );    
        vector.addElement( createPerson("Jo", "Juniper") );    
        vector.addElement( createPerson("Kai", "Kapok") );    
        vector.addElement( createPerson("Lee", "Larch") );    
        vector.addElement( createPerson("Max", "Maple") );    
        vector.addElement( createPerson("Ned", "Nutmeg") );    
        vector.addElement( createPerson("Oli", "Oak") );
        
        return vector;
    }
    
    /**
     * Returns -30000 for the GetFullLegendData event type and 0 for every other type. The Class is
     * resolved by name on the first call and cached in the static field, so later calls only
     * compare.
     */
    public int getPriority(Class eventType) {

        if (eventType.equals(
                getFullLegendDataClass != null ? getFullLegendDataClass : 
                (getFullLegendDataClass = classForName("com.obnetia.event.GetFullLegendData")))) 
        {
            return -30000;
        }
        return 0;
    }
    
    /**
     * Null until the first getPriority call resolves it.
     */
    static Class getFullLegendDataClass;    
    
    
    /**
     * Same as getDevelopers but with four fixed people; doEvent uses it for the QA noun.
     */
    private Collection getQA() {
        Vector vector;
    
        vector = new Vector();
        
        vector.addElement( createPerson("Pam", "Pine") );    
        vector.addElement( createPerson("Quin", "Quince") );    
        vector.addElement( createPerson("Ray", "Rowan") );    
        vector.addElement( createPerson("Sue", "Spruce") );    
        
        return vector;
    }
    
    
    /**
     * Formats every system property either as HTML table rows or as "key = value" lines. Hashtable
     * key order is unspecified, so the order can change between runs. Keys and values are written
     * without escaping.
     */
    protected String getSystemPropertiesAsString( boolean isHTML ) {
        StringBuffer sb = new StringBuffer();
        Iterator t;
        Hashtable props = System.getProperties();
        
        t = props.keySet().iterator();

        if (isHTML) {
            sb.append( "<div class='main'><table>\n" );
            sb.append( "  <tr><td><b>Property Name</b></td><td><b>Property Value</b></td></tr>\n" );
        }
        
        while (t.hasNext() ) {
            String key = t.next().toString();
            String value = props.get( key ).toString();
            
            if (isHTML) {
                sb.append( "<tr><td>");
            }
            
            sb.append( key );
            
            if (isHTML) {
                sb.append( "</td><td>" );
            } else {
                sb.append( " = " );
            }
            
            sb.append( value );
            
            if (isHTML) {
                sb.append( "</td></tr>\n" );
            } else {
                sb.append( "\n" );
            }
        }
        
        if (isHTML) {
            sb.append( "</table></div>\n" );
        }
        
        return sb.toString();
    }      
    
    
    /**
     * Saves a posted bug report as an HTML file in the bugreports directory and answers with a
     * confirmation page, returning true. A missing content type throws ServletException, and a
     * multipart post gets an error page and returns false. The saved file holds the request
     * headers and all parameters, both HTML-escaped.
     */
    protected boolean handlePostedBugReport( HttpServletRequest req, HttpServletResponse resp, Locale locale)
    throws ServletException, IOException {

            String ct = req.getContentType();
            req.getContentLength();
            
            if (ct == null) {
                throw new ServletException("Form submit is in the wrong format.");
            }

            // Lower-casing makes the prefix tests case-insensitive; "Multipart/Form-Data;
            // boundary=x" is rejected like its lower-case form.
            ct = ct.toLowerCase();

            // Multipart posts are rejected; everything else is saved
            if (!ct.startsWith( "application/x-www-form-urlencoded" ) && ct.startsWith( "multipart/form-data" )) {
                resp.setContentType("text/html");
                PrintWriter out = resp.getWriter();
                
                out.println("<html>");
                out.println("<body>");
                out.println("<head>");
                out.println("<title>Error</title>");
                out.println("</head>");
                out.println("<body>");
                
                out.println("<p>Unsupported method  (posted using multipart/form-data)</p>");
                
                out.println("<p>" +
                             "use multipart/form-data" +
                             "</p>");
                out.println("</body>");
                out.println("</html>");
                
                // nothing to do here - because we haven't received a valid post
                return false;
            }
            
            PersistenceManager theManager = null;
            File storageDirPath = null;
            
            try {
                theManager=PersistenceManager.getInstance();
                storageDirPath = theManager.getStorageDirectory();
            } catch (SixDegreesException e) {
                e.logException( "Cannot get an instance of of the Persistence Manager");
                throw new ServletException( "Cannot get an instance of of the Persistence Manager");
            }        
        
            req.getPathInfo();

            resp.setContentType("text/html");
            
            File bugreportsdir = new File( storageDirPath, "bugreports");

            if (! bugreportsdir.exists()) {
                // As in the list page, only the last directory level is created, and a failure
                // throws ServletException.
                if (! bugreportsdir.mkdir() ) 
                    throw new ServletException("Cannot create directory " + bugreportsdir.getAbsolutePath() );            
            }

            // the report file is named after the current date, with spaces and colons replaced
            Date dt = new Date();
            String dte = dt.toString();
            String formatted="";
            // Replaces each space and colon in Date.toString with an underscore, so a "Www Mmm dd
            // hh:mm:ss zzz yyyy" value becomes "Www_Mmm_dd_hh_mm_ss_zzz_yyyy". Two saves within
            // the same second get the same name, and the later FileOutputStream replaces the
            // earlier file.
            for(int v=0;v<dte.length();v++) {
                if (dte.charAt(v) == ' ') formatted+='_';
                else if (dte.charAt(v) == ':') formatted+='_';
                else formatted+=dte.charAt(v);
            }
            
            File f = new File(bugreportsdir , formatted);
            FileOutputStream fos = new FileOutputStream(f);
            // Uses the platform default charset; generateSavedBugReportPage later reads the file
            // back with a FileReader, which also uses that default.
            OutputStreamWriter fwriter = new OutputStreamWriter(fos);
            
            
            fwriter.write( "<html>" );
            fwriter.write( "<body>" );            
            fwriter.write( "<head>" );
            fwriter.write( "<title>Bugs Report</title>" );
            fwriter.write( "<link rel=\"stylesheet\" href= \"/sixdegrees/demo.css\">" );
            fwriter.write( "</head>" );
            fwriter.write( "<body>" );
            fwriter.write( "<!-- *****start: page header *****-->" );
            fwriter.write( "<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">" );
            fwriter.write( "" );
            fwriter.write( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
            fwriter.write( "\t<tr>" );
            fwriter.write( "\t\t<td bgcolor=\"#ffffff\" width=\"100%\" height=\"20\">&nbsp;</td>" );
            fwriter.write( "\t</tr>\t" );
            fwriter.write( "\t<tr>" );
            fwriter.write( "\t<td bgcolor=\"#ffffff\" align=\"center\" valign=\"top\">" );
            fwriter.write( "\t\t<img src=\"/sixdegrees/title.gif\" width=\"390\" height=\"60\" alt=\"\" border=\"0\"></td>" );
            fwriter.write( "\t" );
            fwriter.write( "\t</tr>" );
            fwriter.write( "" );
            fwriter.write( "    <tr>" );
            fwriter.write( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
            fwriter.write( "     </td>\t" );
            fwriter.write( "    </tr>" );
            fwriter.write( "\t<!-- Start: page title -->" );
            fwriter.write( "\t<tr>" );
            fwriter.write( "\t\t<td bgcolor=\"#4660B3\" height=\"35\" valign=\"middle\" nowrap colspan=\"4\" align=\"left\">" );
            fwriter.write( "\t\t\t\t<div class=\"titleHead\">" );
            fwriter.write( "\t\t\t\t<b>" );
            // The generated name appears in the page title, so the saved page and the list link
            // show the same identifier.
            fwriter.write( "\t\t\t\tSix Degrees Bug Report: " + formatted );
            fwriter.write( "\t\t\t\t</b>" );
            fwriter.write( "\t\t\t</div>" );
            fwriter.write( "\t\t</td>\t" );
            fwriter.write( "</tr>" );
            fwriter.write( "\t<tr>" );
            fwriter.write( "\t<!-- End: page title -->" );
            fwriter.write( "</tr>" );
            fwriter.write( "    <tr>" );
            fwriter.write( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
            fwriter.write( "     </td>\t" );
            fwriter.write( "    </tr>" );
            fwriter.write( "</table>" );
            fwriter.write( "<!-- *****end: page header *****-->" );            
            
            fwriter.write(dte + "<p></p>");
            
            // The headers are escaped because the saved file is later served as-is by
            // generateSavedBugReportPage.
            Enumeration headernames = req.getHeaderNames();
            fwriter.write("<ol>");
            while (headernames.hasMoreElements()) {
                
                String headername = headernames.nextElement().toString();
                String headerattribute = req.getHeader( headername );
                if (headerattribute != null) {
                    fwriter.write("<li>" + escapeHtml(headername) + ":" + escapeHtml(headerattribute) + "</li>");
                }
                
            }
            fwriter.write("</ol>");
            fwriter.write("<p></p>");
            fwriter.write("<h1> The actual error posted as...</h1><p></p>");
            fwriter.write("<pre>");
            
            // Each parameter becomes one line inside the pre block: its name, " = ", then every
            // value followed by a space. From the bug-report form these parameters are
            // usercomments, sdlog and exlog.
            for (Enumeration keys=req.getParameterNames(); keys.hasMoreElements();) {
                String theKey = (String)keys.nextElement();
                String[] theValues=req.getParameterValues( theKey );
                fwriter.write("   " +  escapeHtml(theKey) + " = ");
                for(int xx=0;xx<theValues.length;xx++) {
                    fwriter.write(escapeHtml(theValues[xx]) + " " );                
                }
                fwriter.write('\n');
            }
            fwriter.write("</pre>");
            
            fwriter.write("<p></p>");  
            fwriter.write( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
            fwriter.write( "<tr>" );
            fwriter.write( "\t\t<td valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
            fwriter.write( "<a href=\"/sixdegrees/errorreport/list\" >return to list</a>");
            fwriter.write( "\t\t</td>\t" );
            fwriter.write( "</tr>" );
            fwriter.write( "</table>" );
            // end the file
            
            fwriter.write( "</body>" );
            fwriter.write( "</html>" );        

            // The file is closed before the confirmation is written, so the saved page is complete
            // by the time the user can open it from the list.
            fwriter.close();
            
            PrintWriter out = resp.getWriter();
            
            out.println( "<html>" );
            out.println( "<body>" );
            out.println( "<head>" );
            out.println( "<title>Bugs!!</title>" );
            out.println( "<link rel=\"stylesheet\" href= \"/sixdegrees/demo.css\">" );
            out.println( "</head>" );
            out.println( "<body>" );
            
            out.println(dte + "<p></p>");
            
            out.println("Looks like your save-to-disk was successfull<p></p>");
            out.println( "<p></p>");
            
            out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );            
            out.println( "<tr>" );
            out.println( "\t\t<td valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );            
            out.println( "<a href=\"/sixdegrees/errorreport\" >return to errors page</a>");        
            out.println( "\t\t</td>\t" );
            out.println( "</tr>" );
            out.println( "</table>" );            
            
            out.println( "</body>" );
            out.println( "</html>" );        
        
        return true;
    }    

    /**
     * Configures logging first, so the version lines and every later message go through the
     * configured appenders. Listener registration has its own try, so a failure there is logged as
     * fatal while JNI initialisation and the memory thread still start. The outer try logs
     * anything else as fatal, so init itself never throws.
     */
    public void init() {
    
        LogConfiguration.configure();

        // The product and build strings are set once here and reused by the about page and the
        // version outputs.
        mProductStr = "Six Degrees 1.01 Copyright \u00a92000-2002 Example Corp.";
            mBuildStr = "Build #1035 at 9:44 9/5/2002";
            mLog.info( mProductStr );
            mLog.info( mBuildStr );
            

        mLog.debug(" Initializing the Six Degrees System.  Enjoy your flight. ");
        
        try {
            try {
            
                mEventMgr = EventManager.getEventManagerSingleton();
            
                mDataStore = new DataStore();
                mStoreMgr = JDBCStorageManager.getJDBCMgrSingleton();

                // Register our DataStore as a listener on the Event Manager                
                mEventMgr.addEventListener(mDataStore);
                // The data store is registered before the storage manager, and this servlet is
                // registered after both.
                mEventMgr.addEventListener(mStoreMgr);
                
                // Register ourselves so we can answer GetFullLegendData events
                mEventMgr.addEventListener(this);

                mEchoListener = new EchoAddNounListener();
                mEventMgr.addEventListener(mEchoListener);
                
            } catch (Exception ex) {
                SixDegreesException.mLog.fatal("Error initializing event listeners", ex);
            }
            
            // check our OS
            if (System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {
                Toolkit.getDefaultToolkit();
            }

            JNIService.init();
            // Starts with heap logging off and the loop alive, so no sizes are logged until the
            // /test/logMemoryOn action turns logging on.
            memoryLogThread = new MemoryTimerThread(this, "MemoryLog", false, true );
            memoryLogThread.start();
            
            logProperties();
            
        } catch (Exception ex) {
                SixDegreesException.mLog.fatal("Error initializing Six Degrees System ", ex);
        }       
        
    }
   
    
    /**
     * Writes all system properties to the servlet's category at WARN, so they still appear when
     * the threshold is INFO or WARN.
     */
    protected void logProperties() {
        String props = getSystemPropertiesAsString( false );
        mLog.warn("----- System Properties -----");
        mLog.warn(props);                        
        
    }
    
    
    /**
     * Copies the reader to the writer in chunks of up to 1024 characters, flushing after each
     * chunk, until read returns -1. bytesRead starts at 1 so the loop is entered, and a read of
     * zero characters just loops again. An IOException is logged and ends the copy; neither stream
     * is closed.
     */
    public static void pagecopy(Reader in, Writer out) {

        int bufSize = 1024;
        char buf[] = new char[bufSize];
        int bytesRead = 1;

        try {
            for (; bytesRead >= 0;) {
                bytesRead = in.read(buf, 0, bufSize);
                if (bytesRead > 0) {
                    out.write(buf, 0, bytesRead);
                    out.flush();
                }
            }
        }
        catch (IOException e) {
            com.obnetia.SixDegreesException.mLog.error( " Could not do a simple copy of a string. ", e);
        }
        
    }        
    
    /**
     * Writes a plain-text dump of init and context parameters, context and request attributes,
     * server and request details, parameters, headers, cookies and session data. The writer is
     * closed at the end, so nothing more can be written to this response afterwards.
     */
    protected void processRequest( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException {

        PrintWriter out = response.getWriter();
        response.setContentType("text/plain");

        out.println("SixDegrees Snoop Servlet");
        out.println();

        // Show servlet initialization parameters

        out.println("Servlet init parameters:");
        Enumeration initParams = getInitParameterNames();
        while (initParams.hasMoreElements()) {
            String name = (String)initParams.nextElement();
            String value = getInitParameter(name);
            out.println("   " +  name + " = " + value );
        }

        out.println();

        // Show context init parameters

        out.println("Context init parameters:");
        ServletContext context = getServletContext();
        Enumeration contextParams = context.getInitParameterNames();
        while (contextParams.hasMoreElements()) {
            String name = (String)contextParams.nextElement();
            String value = context.getInitParameter(name);
            out.println("   " +  name + " = " + value );
        }

        out.println();

        // Show context attributes

        out.println("Context attributes:");
        Enumeration contextAttrs = context.getAttributeNames();
        while (contextAttrs.hasMoreElements()) {
            String name = (String)contextAttrs.nextElement();
            Object value = context.getAttribute(name);
            out.println("   " +  name + " = " + value );
        }

        out.println();

        // Show request attributes

        out.println("Request attributes:");
        Enumeration requestAttrs = request.getAttributeNames();
        while (requestAttrs.hasMoreElements()) {
            String name = (String)requestAttrs.nextElement();
            Object value = request.getAttribute(name);
            out.println("   " +  name + " = " + value);
        }

        out.println();
        out.println("Servlet Name: " + getServletName());
        out.println("Protocol: " + request.getProtocol());
        out.println("Scheme: " + request.getScheme());
        out.println("Server Name: " + request.getServerName());
        out.println("Server Port: " + request.getServerPort());
        out.println("Server Info: " + context.getServerInfo());
        out.println("Remote Addr: " + request.getRemoteAddr());
        out.println("Remote Host: " + request.getRemoteHost());
        out.println("Character Encoding: " + request.getCharacterEncoding());
        out.println("Content Length: " + request.getContentLength());
        out.println("Content Type: " + request.getContentType());
        out.println("Locale: " + request.getLocale());
        out.println("Default Response Buffer: " + response.getBufferSize());
        out.println();

        // Show all the incoming parameters

        out.println("Parameter names in this request:");
        Enumeration params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String name = (String)params.nextElement();
            String[] values = request.getParameterValues(name);
            out.print("   " +  name + " = ");
            for (int i = 0; i < values.length; i++) {
                out.print(values[i] + " ");
            }
            out.println();
        }

        out.println();

        // Show the HTTP request headers

        out.println("Headers in this request:");
        Enumeration headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String name = (String)headers.nextElement();
            String value = request.getHeader(name);
            out.println("   " +  name + ": " + value );
        }

        out.println();

        // Show the cookies

        out.println("Cookies in this request:");
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request carries no cookies, so the section is left
        // empty in that case.
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie c = cookies[i];
                out.println("   " +  c.getName()
                                   + " = " + c.getValue());
            }
        }

        out.println();

        // Show standard request info
        out.println("Request Is Secure: " + request.isSecure());
        out.println("Auth Type: " + request.getAuthType());
        out.println("HTTP Method: " + request.getMethod());
        out.println("Remote User: " + request.getRemoteUser());
        out.println("Request URI: " + request.getRequestURI());
        out.println("Context Path: " + request.getContextPath());
        out.println("Servlet Path: " + request.getServletPath());
        out.println("Path Info: " + request.getPathInfo());
        out.println("Path Trans: " + request.getPathTranslated());
        out.println("Query String: " + request.getQueryString());
        out.println();

        // Show session info
        HttpSession session = request.getSession();
        out.println("Requested Session Id: " + request.getRequestedSessionId());
        out.println("Current Session Id: " + session.getId());
        out.println("Session Created Time: " + session.getCreationTime());
        out.println("Session Last Accessed Time: " + session.getLastAccessedTime());
        out.println("Session Max Inactive Interval Seconds: " + session.getMaxInactiveInterval());
        out.println();

        // Show session contents
        out.println("Session values: ");
        Enumeration e = session.getAttributeNames();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            out.println("   " +  name + " = " + session.getAttribute(name));
        }

        out.close();
    }

    /**
     * Applies the posted priorities to the root and then to every current category, the same set
     * and order buildCategoryRows used to write the form.
     */
    protected void updateCategoryList(HttpServletRequest req, HttpServletResponse resp) {

        // Update root category
        updateRow(Category.getRoot(), req);
        // Add one row for each Category
        Enumeration cats = Category.getCurrentCategories();
        while (cats.hasMoreElements()) {
            Category cat = (Category)cats.nextElement();
            updateRow(cat, req);
        }

        return;
    }
    
    /**
     * Reads the parameter named after the category and sets its priority only for one of the five
     * level names. A missing parameter, "Unchanged" or any other string leaves the category as it
     * is. A posted value of WARN for category com.x calls setPriority(Priority.WARN) on com.x.
     */
    protected void updateRow(Category cat,
                             HttpServletRequest req) {
        Priority newPriority = null;

        // Get the new priority for this category
        String catName = cat.getName();
        String priStr = req.getParameter(catName);

        if (priStr != null) {
            if (priStr.equals("Unchanged")) {
                newPriority = null;
            }
            else if (priStr.equals("DEBUG")) {
                newPriority = Priority.DEBUG;
            }
            else if (priStr.equals("INFO")) {
                newPriority = Priority.INFO;
            }
            else if (priStr.equals("WARN")) {
                newPriority = Priority.WARN;
            }
            else if (priStr.equals("ERROR")) {
                newPriority = Priority.ERROR;
            }
            else if (priStr.equals("FATAL")) {
                newPriority = Priority.FATAL;
            }
            if (newPriority != null) {
                cat.setPriority(newPriority);
            }
        }

        return;
    }    
    
    
    /**
     * Returns true when the request's remote address matches, case-insensitively, one of this
     * machine's addresses. The cached list is tried first. Only on a miss is a refresh requested
     * with getIpAddresses(true) and the match repeated, so a freshly added interface is still
     * accepted. Failure to reach the local brain becomes a ServletException.
     */
    private boolean usingLocalHost( HttpServletRequest req) throws ServletException {
    
        AbstractList addrList=null;
        String remoteAddress = req.getRemoteAddr();

        LocalBrainInterface theInterface = null;
        
        boolean bHasProperAddress=false;
        
            try {            
                theInterface = LocalBrainInterface.getLocalBrainInterfaceSingleton();                
                addrList = theInterface.getIpAddresses( false );                
            } catch (LocalBrainInterfaceException e) {
                e.logException( " XMLRPCServlet could NOT get an instance of the LocalBrainInterface ");           
                throw new ServletException();
            } catch (com.obnetia.SixDegreesException e) {
                e.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine ");
                throw new ServletException();
            }
        
            // First - lets check the IP that we already have cached
            for (Iterator it = addrList.iterator(); it.hasNext();) {
                String addr = (String)it.next();
                if (addr.equalsIgnoreCase( remoteAddress ) ) {
                    bHasProperAddress=true;
                    break;
                }
            }
            
            // Second - lets force a check - but only if we haven't found one already
            if (!bHasProperAddress) {
            
                // The miss is logged at error level before the refresh, so every non-matching
                // caller leaves a trace even when the refreshed list then matches.
                com.obnetia.SixDegreesException.mLog.error( " Remote Address: " + req.getRemoteAddr() + " not in list - forcing update of address list" );
                
                try {
                    addrList = theInterface.getIpAddresses( true );                
                } catch (com.obnetia.SixDegreesException e) {
                    e.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine ");
                    throw new ServletException();
                }
            
                for (Iterator it = addrList.iterator(); it.hasNext();) {
                    String addr = (String)it.next();
                    if (addr.equalsIgnoreCase( remoteAddress ) ) {
                        bHasProperAddress=true;
                        break;
                    }
                }                
            
            }
            
            return bHasProperAddress;
    
    }

    
    /**
     * Orders files by ascending modification time, with equal times comparing as 0. Comparing
     * explicitly avoids the overflow that would come from subtracting two longs and casting to
     * int. A file that no longer exists reports time 0 and sorts first.
     */
    class modDateComparator implements Comparator {
        
        public int compare( Object o1, Object o2) {
            File lhs = (File)o1;
            File rhs = (File)o2;
            long lhsTime = lhs.lastModified();
            long rhsTime = rhs.lastModified();
            
            return (lhsTime < rhsTime) ? -1 : ((lhsTime == rhsTime) ? 0 : 1);
        }
                
    }

    /* This thread wakes up every 30 seconds and, while memory logging
     * is on, writes out the heap sizes to the standard log files.
     */
    static class MemoryTimerThread extends Thread {
        private final FFServlet owner;
        /**
         * mLogMemory is toggled by doGet through setLogMemory; run's loop ends once
         * mLogThreadAlive is false.
         */
        private boolean mLogMemory,mLogThreadAlive;
        
        /**
         * Starts with logging off and the loop alive.
         */
        public MemoryTimerThread( FFServlet isOwner, String name ) {
            super(name);  
            owner = isOwner;
            mLogMemory = false;
            mLogThreadAlive = true;
        }
        
        /**
         * Sets the same defaults as the two-argument constructor, then overwrites them with the
         * given flags; init passes logging off and alive on.
         */
        public MemoryTimerThread( FFServlet isOwner, String name, boolean isLogMemory, boolean isLogAlive ) {
            super(name);  
            owner = isOwner;
            mLogMemory = false;
            mLogThreadAlive = true;
            mLogMemory=isLogMemory;
            mLogThreadAlive=isLogAlive;
        }
        
        public boolean getLogMemory() {
            return(mLogMemory);            
        }
        
        public boolean getLogThreadAlive() {
            return(mLogThreadAlive);            
        }

        /**
         * Each pass logs heap sizes if logging is on, then sleeps 30 seconds. A change to either
         * flag is therefore seen within about 30 seconds, while an interrupt ends the loop at once
         * through the catch.
         */
        public void run() {
            try {
                while (mLogThreadAlive) {
                    if (mLogMemory) {
                        // Logging under the thread's own lock lets destroy, which takes the same
                        // lock before interrupting, wait for a heap log in progress to finish.
                        synchronized( this ) {                    
                            HeapLogger.logCurrentMemorySizes();
                        }
                    }
                    MemoryTimerThread.sleep(30000); // milliseconds
                }
            } catch (InterruptedException e) {
                // The interrupt from destroy lands here; clearing the flag records that the loop
                // has ended.
                mLogThreadAlive = false;
            }
        }
        
        /**
         * Takes effect on the next pass of run's loop, after the current sleep.
         */
        public void setLogMemory(boolean aBool) {
            mLogMemory=aBool;
        }
        
        /**
         * Setting this to false ends the loop after the current sleep.
         */
        public void setLogThreadAlive(boolean aBool) {
            mLogThreadAlive=aBool;
        }        
        
    }
}
