package com.obnetia.file;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.Agent;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.EventManagerRuntimeException;
import com.obnetia.event.LoadFileAgentLibraries;
import com.obnetia.event.LocalBrainAliveEvent;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.RunFileAgentTest;
import com.obnetia.sixdegrees.JNIService;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterface;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterfaceException;
import com.obnetia.sixdegrees.nouns.Plugin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * File agent testing servlet.
 * 
 * <p>Title: Six Degrees</p>
 * <p>Class: FileServlet</p>
 * <p>Description: Servlet for handling File Agent HTTP requests</p>
 */
public class 
FileServlet
        extends HttpServlet
        implements BaseListener
{
// ---------------------------------    VARIABLES   -------------------------------------
    
    /** The category for logging */
    private static Category mLog = 
        Category.getInstance( "com.obnetia.agent" );
    
    /** An event manager to communicate with */
    private EventManager mEventManager;
    
    /** Running on a windows box (based on the os.name system property) */
    private static boolean runningOnWindows = false;
    
// ------------------------------------------------------------------------------------------
    
    /**
     * The file agent which corresponds to the platform
     */
    private FileAgent mAgent = null;

// ---------------------------------    INTERFACES   ------------------------------------
    
    /** The interface to the local brain */
    private LocalBrainInterface mLocalBrain;
    
// ---------------------------------    CONSTANTS   -------------------------------------

    /** The command to begin trolling the local file system */
    private static final String kStartTrollFileSystem = "/trollstart";

    /** The command to stop trolling the local file system */
    private static final String kStopTrollFileSystem = "/trollstop";

    /** The command to get the trolling status of the file system */
    private static final String kStatusTrollFileSystem = "/trollstatus";

    /** The command to show the memory usage */
    private static final String kStatusMemory = "/memory";

    /** The task id used to start a troll */
    private static final String kTaskIdPrefix = "FileSystemTroll";

    
// ---------------------------------    METHODS   ---------------------------------------

    // STATIC INITIALIZATION
    
    /* Check to see what operating system we're running on and set a flag for everything in this host */
    static
    {
        /* Anything other than Windows is treated as the mac */
        String osname = System.getProperty("os.name"); 
        // The check is case sensitive, and any other name selects FileAgentMac in init.
        if( osname.startsWith("Windows") )
        {
            runningOnWindows = true;
        }        
    }
    
    /**
     * @see javax.servlet.Servlet#destroy()
     */
    public void destroy()
    {
        // mAgent is still null when init failed before loading the agent class.
        if( mAgent != null )
        {
            mAgent.deinit();
        }
    }

    /**
     * This servlet wants to respond to events from the EventManager
     * relating to the local brain
     * 
     * @param evt the event indicating the local brain has 
     * contacted Six Degrees
     */
    public void doEvent(LocalBrainAliveEvent evt)
    {
        mLog.info( "The File Servlet has received the LocalBrainAliveEvent" );
    }

    /**
     * Process the HTTP Get request.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if an error occurs
     * @throws IOException if an error occurs
     */
    protected void 
    doGet(
            HttpServletRequest request, 
            HttpServletResponse response)
        throws ServletException, IOException
    {
        String servletPath = null;

        // Get the writer associated with this servlet so we
        // can tell the world about what we are doing
        PrintWriter writer = null;
        
        // ----------------------      SECURITY   ---------------------------------
        
        // Determine if the user is actually using the local host connection to issue this
        // command  
        boolean usingLocalHost = usingLocalHost( request );
        // Requests from addresses other than this machine's are logged and refused with 403 before
        // any command runs.
        if( !usingLocalHost )
        {
            AbstractList ipAddresses = null;
            try
            {
                // If the address list cannot be read, the request ends with a ServletException.
                ipAddresses = LocalBrainInterface.getLocalBrainInterfaceSingleton().getIpAddresses( false );
            }
            catch( LocalBrainInterfaceException lbie )
            {
                lbie.logException( " Servlet having problems with the LocalBrainInterface " );
                throw new ServletException();
            }
            catch( SixDegreesException sde )
            {
                sde.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
                throw new ServletException();
            }        
            
            
            // Have a string of the IP addresses for this machine
            StringBuffer sb = 
                new StringBuffer( " { " );
            
            // Count for the loop
            int count = 0;
            
            // Walk over the IP addresses and add them to the output string 
            for(
                    Iterator it = ipAddresses.iterator(); 
                    it.hasNext(); )
            {
                // Get the string 
                String ip = (String) it.next();
                
                // If this is the first string, don't add the comma
                if( count++ == 0 )
                {
                    sb.append( ip );
                }
                else
                {
                    StringBuffer addressString =
                        new StringBuffer( " , " );
                    addressString.append( ip );
                    sb.append( addressString );
                }
            }
            // With addresses A and B the text is " { A , B } ". With none it is " {  } ".
            sb.append( " } " );                        
            
            // The IP is not on the local brain interface IP address 
            // list --> log the attempt, show the error page and
            // return early!
            SixDegreesException.mLog.error( 
                    new StringBuffer(              
                            " Unauthorized attempt to access port from remote address: ")
                            .append( request.getRemoteAddr() ).toString());
            SixDegreesException.mLog.error( 
                    new StringBuffer( 
                            " This machine knows itself by the following addresses ")
                            .append( sb.toString() ).toString());
            generateNotLocalHostPage( request, response, Locale.getDefault() );
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            
            return;
        }
        
        // ---------------------    FUNCTION FACADE   --------------------------------------
                
        // ----------------------    load_file_agent   ----------------------------------
        
        // Allow the servlet path to represent the fully qualified path
        servletPath = request.getServletPath();
        if( servletPath == null )
        {
            throw new ServletException( " NO PATH WAS SET !!" );
        }
        
        // Test commands live under the /test servlet path
        if( servletPath.equals( "/test" ) )
        {    
            // The path info names the test command
            String pathInfo = request.getPathInfo();
            // A missing or unknown test command runs nothing but still gets the redirect below.
            if( 
                    pathInfo != null && 
                    pathInfo.equals( "/load_file_agent" ) )
            {
                // Load the native libraries when native methods are in use
                if( JNIService.usingNativeMethods() )
                {
                    try
                    {                        
                        // Delivered through the event manager. Failures are logged and the
                        // redirect still happens.
                        mEventManager.fireEvent( new LoadFileAgentLibraries( this ) );                        
                    }
                    catch( EventException e)
                    {
                        e.logException( " exception while loading the file agent native libraries " );
                    }
                }
            }
            else if( 
                    pathInfo != null && 
                    pathInfo.equals( "/run_test_one" ) )
            {
                // Log the command
                mLog.info( " File Servlet: RUN TEST ONE COMMAND RECEIVED.  " );
                
                // Run the test only when native methods are in use
                if( JNIService.usingNativeMethods() )
                {
                    try
                    {
                        // The number selects the test, from 1 to 4.
                        mEventManager.fireEvent( new RunFileAgentTest( this, 1 ) );                        
                    }
                    catch( EventException e)
                    {
                        e.logException( " exception while running file agent memory test " );
                    }
                }                
            }
            else if( 
                    pathInfo != null && 
                    pathInfo.equals( "/run_test_two" ) )
            {
                // Run the test only when native methods are in use
                if( JNIService.usingNativeMethods() )
                {
                    try
                    {
                        mEventManager.fireEvent( new RunFileAgentTest( this, 2 ) );                        
                    }
                    catch( EventException e)
                    {
                        e.logException( " exception while running file agent memory test " );
                    }
                }                
            }            
            else if( 
                    pathInfo != null && 
                    pathInfo.equals( "/run_test_three" ) )
            {
                // Run the test only when native methods are in use
                if( JNIService.usingNativeMethods() )
                {
                    try
                    {
                        mEventManager.fireEvent( new RunFileAgentTest( this, 3 ) );                        
                    }
                    catch( EventException e)
                    {
                        e.logException( " exception while running file agent memory test " );
                    }
                }                
            }
            else if( 
                    pathInfo != null && 
                    pathInfo.equals( "/run_test_four" ) )
            {
                // Run the test only when native methods are in use
                if( JNIService.usingNativeMethods() )
                {
                    try
                    {
                        mEventManager.fireEvent( new RunFileAgentTest( this, 4 ) );                        
                    }
                    catch( EventException e)
                    {
                        e.logException( " exception while running file agent memory test " );
                    } 
                }
            }
            
            // Redirect back to the test page
            String takeMeHome = "http://localhost:15153/sixdegrees/test";
            // Every request under /test ends with this redirect to the fixed local test page.
            response.sendRedirect( takeMeHome );                        
            return;
        }

        // Check to make sure that we have a valid URL
        if( request.getPathInfo() == null)
        {
            // Outside /test a path info is required.
            throw new ServletException( " NO PATH WAS SET !!" );
        }
        
        // ----------------------    status/memory   --------------------------------------
        
        else if( request.getPathInfo().equals( kStatusMemory ) )
        {
            writer = response.getWriter();
            response.setContentType( "text/html" );
            writer.println( "<html>" );
            writer.println( "<head>" );
            writer.println( "<title> FileServlet Status Page</title>" );
            writer.println( "<script language=\"JavaScript1.2\" src=\"http://localhost:15153/file/util.js\"></script>" );
            writer.println( "</head>" );
            writer.println( "<body>" );
            
            // Set the page refresh to reset every ten seconds
            writer.println( "<meta http-equiv=Refresh content=\"10\">" );
            
            writer.println( "<h3>Java Virtual Machine Usage:</h3>" );
            writer.println( "<table border=\"0\" cellpadding=\"8\">" );
            writer.println( "<tr>" );
            
            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            
            // Get both of the percentages from the java process usage
            byte usedPercent = (byte) ((total - free) * 100 / total);
            byte freePercent = (byte) (100 - usedPercent);
            
            writer.println( "<td>" );
            writer.println( "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">" );
            writer.println( "<tr height=\"50\">" );
            // The two cell widths add up to 100, with the used part drawn first.
            writer.println( 
                    new StringBuffer(                     
                            "<td bgcolor=\"#7FEFEF\" width=\"")
                            .append( usedPercent)
                            .append( "\">" ).toString());
            writer.println( "<img src=\"images/invisibledot.gif\" height=\"10\" width=\"1\"/>" );
            writer.println( "</td>" );
            writer.println( 
                    new StringBuffer(
                            "<td bgcolor=\"blue\" width=\"")
                            .append( freePercent)
                            .append( "\">" ).toString());
            writer.println( "<img src=\"images/invisibledot.gif\" height=\"10\" width=\"1\"/>" );
            writer.println( "</td>" );
            writer.println( "</tr>" );
            writer.println( "</table>" );
            
            writer.println( "</td>" );                        
            writer.println( "<td>" );
            writer.println( "<table border=\"0\" cellpadding=\"2\">" );
            writer.println( "<tr>" );
            writer.println( "<td><b>Total</b></td>" );
            // writeSize comes from util.js, which is loaded in the head. The raw byte count
            // follows in parentheses.
            writer.println( 
                    new StringBuffer(
                            "<td><script language=\"JavaScript\">writeSize(")
                            .append( total)
                            .append( ");</script></td>" ).toString());
            writer.println( 
                    new StringBuffer(
                            "<td>(<i>")
                            .append( total)
                            .append( "</i>)</td>" ).toString());
            writer.println( "</tr>" );
            writer.println( "<tr>" );
            writer.println( "<td><b>Free</b></td>" );
            writer.println( 
                    new StringBuffer(
                            "<td><script language=\"JavaScript\">writeSize(")
                            .append( free )
                            .append( ");</script></td>" ).toString());
            writer.println( 
                    new StringBuffer(
                            "<td>(<i>")
                            .append( free )
                            .append( "</i>)</td>" ).toString());
            writer.println( "</tr>" );
            writer.println( "</table>" );
            writer.println( "</td>" );            
            writer.println( "</tr>" );
            writer.println( "</table>" );
            

            
            writer.println( "</body>" );
            writer.println( "</html>" );


            writer.close();
            return;
        }
        
        // ----------------------    trollstart   --------------------------------------
        
        else if( request.getPathInfo().equals( FileServlet.kStartTrollFileSystem ) )
        {
            try
            {
                // The start goes through the local brain, not straight to the agent, with
                // kTaskIdPrefix as the task id.
                mLocalBrain.setAgentTaskState(
                        mAgent.getAgentUrl(), 
                        FileServlet.kTaskIdPrefix,
                        Agent.START_TASK );
                String takeMeHome = "http://localhost:15153/file/file/trollstatus";
                response.sendRedirect( takeMeHome );
                return;
            }
            catch( SixDegreesException sde )
            {
                throw new ServletException( sde );
            }
        }
        
        // ---------------------   trollstop  ---------------------
        
        else if( request.getPathInfo().equals( FileServlet.kStopTrollFileSystem ) )
        {
            try
            {
                String agentTaskId = null;
                // The loop keeps the task id of the last entry only. With no status nothing is
                // stopped, but the redirect still follows.
                Vector status = mAgent.getStatus();
                
                if (!status.isEmpty()) 
                {
                    Iterator iter = status.iterator();
                    
                    while (iter.hasNext()) 
                    {
                        FileAgentStatus agentStatus = (FileAgentStatus) iter.next();
                        agentTaskId = agentStatus.getTaskId();
                    }
                }

                // Tell the local brain to stop the last reported agent task
                if( agentTaskId != null )
                {
                    mLocalBrain.setAgentTaskState(
                            mAgent.getAgentUrl(), 
                            agentTaskId,
                            Agent.STOP_TASK );
                }
                String takeMeHome = "http://localhost:15153/file/file/trollstatus";
                response.sendRedirect( takeMeHome );
                return;
            }
            catch( SixDegreesException sde )
            {
                throw new ServletException( sde );
            }
        }
        
        
        
        // ---------------------    trollstatus   --------------------------------------
        
        else if( request.getPathInfo().equals( FileServlet.kStatusTrollFileSystem ) )
        {
            Vector status = null;
            try
            {
                // Get the plugins to list their URLs
                AbstractList plugins = mLocalBrain.getPlugins();
                
                // Get the servletResponse
                writer = response.getWriter();
                response.setContentType( "text/html" );
                writer.println( "<html>" );
                writer.println( "<head>" );
                writer.println( "<title> FileServlet Status Page</title>" );
                writer.println( "</head>" );
                writer.println( "<body>" );
                
                // Set the page refresh to reset every three seconds
                writer.println( "<meta http-equiv=Refresh content=\"3\">" );
                
                // The page reloads every 3 seconds. The stop link appears only while a status
                // entry exists.
                status = mAgent.getStatus();
                
                // Report the status of each running task
                if (!status.isEmpty()) 
                {
                    writer.println("<a href=\"http://localhost:15153/file/file/trollstop\">Stop File Trollling</a><p>");
                    Iterator iter = status.iterator();
                    
                    // List each plugins status as a part of http
                    while (iter.hasNext()) 
                    {
                        FileAgentStatus agentStatus = (FileAgentStatus) iter.next();
                        writer.println( agentStatus.toHtml() );
                    }
                }
                // Nothing to report, create a link back to the main file servlet page
                else
                {
                    writer.println("<b> No tasks currently being worked on, so nothing to report....</b><p>");
                    writer.println("<a href=\"http://localhost:15153/file\">Back to Main</a><p>");
                }
                
                writer.println("<p>");

                // Plugins are numbered from 1 in listing order.
                int count = 0;
                for (Iterator iter = plugins.iterator(); iter.hasNext();)
                {
                    Plugin aPlugin = (Plugin) iter.next();
                    ++count;

                    String pluginSeparator =
                        new StringBuffer("=================== plugin #").append(count).append("=============================<p>").toString();
                    writer.println(pluginSeparator);
                    writer.println("<ul>");
                    writer.println("<li> URL - " + aPlugin.getURL());
                    writer.println("</ul>");
                    writer.println("<p>");
                    
                }
                
                writer.println( "</body>" );
                writer.println( "</html>" );

                writer.close();
                return;
            }
            catch( SixDegreesException sde )
            {
                throw new ServletException( sde );
            }
        }
                
        // Any other path gets the empty page.
        processRequest(request, response);
    }

    
    /**
     * Process the HTTP Post request.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if an error occurs
     * @throws IOException if an error occurs
     */
    protected void 
    doPost(
            HttpServletRequest request, 
            HttpServletResponse response)
        throws ServletException, IOException
    {
        // ----------------------      SECURITY   ---------------------------------
        
        // Determine if the user is actually using the local host connection to issue this
        // command  
        boolean usingLocalHost = usingLocalHost( request );
        if( !usingLocalHost )
        {
            AbstractList ipAddresses = null;
            try
            {
                ipAddresses = LocalBrainInterface.getLocalBrainInterfaceSingleton().getIpAddresses( false );
            }
            catch( LocalBrainInterfaceException lbie )
            {
                lbie.logException( " Servlet having problems with the LocalBrainInterface " );
                throw new ServletException();
            }
            catch( SixDegreesException sde )
            {
                sde.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
                throw new ServletException();
            }        
            
            
            // Have a string of the IP addresses for this machine
            StringBuffer sb = 
                new StringBuffer( " { " );
            
            // Count for the loop
            int count = 0;
            
            // Walk over the IP addresses and add them to the output string 
            for(
                    Iterator it = ipAddresses.iterator(); 
                    it.hasNext(); )
            {
                // Get the string 
                String ip = (String) it.next();
                
                // If this is the first string, don't add the comma
                if( count++ == 0 )
                {
                    sb.append( ip );
                }
                else
                {
                    StringBuffer addressString =
                        new StringBuffer( " , " );
                    addressString.append( ip );
                    sb.append( addressString );
                }
            }
            sb.append( " } " );                        
            
            // The IP is not on the local brain interface IP address 
            // list --> log the attempt, show the error page and
            // return early!
            SixDegreesException.mLog.error( 
                    new StringBuffer(              
                            " Unauthorized attempt to access port from remote address: ")
                            .append( request.getRemoteAddr() ).toString());
            SixDegreesException.mLog.error( 
                    new StringBuffer( 
                            " This machine knows itself by the following addresses ")
                            .append( sb.toString() ).toString());
            generateNotLocalHostPage( request, response, Locale.getDefault() );
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            
            return;
        }        
        // A POST runs no commands. After the address check it always gets the empty page.
        processRequest(request, response);
    }

    /**
     * Generate the HTML page which tells the user that
     * a non local host connection is not allowed
     * 
     * @param request the incoming HTTP servlet request
     * @param response the response to use to write the information to
     * @param l the locale of the page (unused)
     * @throws ServletException if an error occurs generating this page
     * @throws IOException if an error occurs using the page writer
     */
    protected void
    generateNotLocalHostPage(
            HttpServletRequest request, 
            HttpServletResponse response,
            Locale l)
                throws ServletException, IOException
    {                
        PrintWriter writer = response.getWriter();
        writer.println( "<html>" );
        writer.println( "<head>" );
        writer.println( "<link rel=\"stylesheet\" href=\"/sixdegrees/demo.css\">" );
        writer.println( "<title>Six Degrees Error Page</title>" );
        writer.println( "<script language=\"JavaScript1.2\" src=\"http://localhost:15153/file/util.js\"></script>" );
        writer.println( "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">" );        
        writer.println( "</head>" );
        writer.println( "<!-- *****start: page header *****-->" );
        writer.println( "<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">" );
        writer.println( "" );
        writer.println( "<!-- *****end: page header *****-->" );
        // Write the page header table
        generatePageHeaderTable( writer, "Six Degrees Error Page" );
        writer.println( "<div class=\"main\">" );        
        writer.println( "<b>" );
        writer.println( "You are not authorized to access this area of the local brain.  <p>Your attempt has been logged.<p>Have a nice day" );
        writer.println( "</div>" );
        writer.println( "</b>" );
        writer.println( "</body>" );
        writer.println( "</html>" );
    }
    
    /**
     * Generate the header for the page    
     * 
     * @param out the writer to write the table to
     * @param title the title of the page 
     * @throws ServletException if an error occurs
     * @throws IOException if a writing error occurs
     */
    private void
    generatePageHeaderTable(
            PrintWriter out,
            String title)
                throws ServletException, IOException
    {        
        out.println( "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">" );
        out.println( "<tr>" );
        out.println( "<td bgcolor=\"#ffffff\" width=\"100%\" height=\"20\">&nbsp;</td>" );
        out.println( "</tr>" );
        out.println( "<tr>" );
        out.println( "<td bgcolor=\"#ffffff\" align=\"center\" valign=\"top\">" );
        out.println( "<img src=\"/sixdegrees/title.gif\" width=\"390\" height=\"60\" alt=\"\" border=\"0\"></td>" );        
        out.println( "" );
        out.println( "</tr>" );
        out.println( "" );
        out.println( "    <tr>" );
        out.println( "     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">" );
        out.println( "     </td>" );
        out.println( "    </tr>" );
        out.println( "<!-- Start: page title -->" );
        out.println( "<tr>" );
        out.println( "<td bgcolor=\"#4660B3\" height=\"40\" valign=\"middle\" nowrap colspan=\"4\" align=\"left\">" );
        out.println( "<div class=\"titleHead\">" );
        out.println( "<b>" );
        // String.valueOf renders a null title as "null".
        out.println( String.valueOf( title ) );
        out.println( "</b>" );
        out.println( "</div>" );
        out.println( "</td>" );
        out.println( "<!-- End: page title -->" );
        out.println( "</tr>" );
        out.println( "</table>" );        
    }
    
    /**
     * Get the priority of this task.  High numbers imply a high priority
     * with zero being the highest (which has special meaning for internal tasks).
     * 
     * @param noun the class reference for which to serve
     * @return the priority of this task
     */
    public int getPriority(Class noun)
    {
        // Lowest priority for every event class.
        return -30000;
    }
    
    /**
     * Return the servlet info
     * 
     * @return a string describing this servlet
     */
    public String getServletInfo()
    {
        return "Short description";
    }
    
    /**
     * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) 
        throws ServletException
    {
        // Be a good object an init my superclass
        super.init(config);

        // Look up the singletons and load the platform-specific file agent
        try
        {
            // Inititalize the EventManager reference
            mEventManager =
                EventManager.getEventManagerSingleton();
            
            // Get the local brain interface singleton
            mLocalBrain =
                LocalBrainInterface.getLocalBrainInterfaceSingleton();
            
            // On windows, we load the windows file agent
            if( runningOnWindows )
            {
                mLog.info( "Dynamically loading class - com.obnetia.file.FileAgentWin");  
                // The class is loaded by name, so only the platform's agent is loaded. newInstance
                // needs an accessible no-argument constructor.
                mAgent = (FileAgent) Class.forName("com.obnetia.file.FileAgentWin").newInstance();
                mLog.info( "                            successfully loaded...");
            }
            // On the mac, it's the assumed default platform
            else
            {
                mAgent = (FileAgent) Class.forName("com.obnetia.file.FileAgentMac").newInstance();
            }
        }
        catch( IllegalAccessException  iae)
        {
            mLog.error( 
                    "cannot get the os-specific class (Win or Mac) from package com.obnetia.file!", iae );
            throw new ServletException( iae );
        }
        catch( InstantiationException  ie)
        {
            mLog.error( 
                    "cannot get the os-specific class (Win or Mac) from package com.obnetia.file!", ie );
            throw new ServletException( ie );
        }
        catch( ClassNotFoundException cnfe )
        {
            mLog.error( 
                    "cannot get the os-specific class (Win or Mac) from package com.obnetia.file!", cnfe );
            throw new ServletException( cnfe );               
        }
        catch( LocalBrainInterfaceException lbie )
        {
            lbie.logException( "cannot get the local brain interface singleton !!" );
            throw new ServletException( lbie);
        }
        catch( EventManagerRuntimeException emre )
        {
            SixDegreesException.mLog.error( " Attempt to register FileAgentWin TWICE with the EventManager" );
            throw new ServletException( emre );
        }
        catch( NoEventManagerException emre  )
        {
            SixDegreesException.mLog.error( 
                    "cannot get EventManager", emre );
            throw new ServletException( emre );
        }
        
    }
    
    /**
     * Process a GET or POST request.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if an error occurs
     * @throws IOException if an error occurs
     */
    protected void 
    processRequest(
            HttpServletRequest request, 
            HttpServletResponse response)
        throws ServletException, IOException
    {
        // Writes a page with an empty body.
        response.setContentType( "text/html" );
        PrintWriter writer = response.getWriter();
        
        writer.println( "<html>" );
        writer.println( "<head>" );
        writer.println( "<title> This FileServlet</title>" );
        writer.println( "</head>" );
        writer.println( "<body>" );
        writer.println( "</body>" );
        writer.println( "</html>" );
        writer.close();
    }
    
    /**
     * Answers true if the current request comes from one of the
     * addresses of this machine
     *    
     * @param request the http request
     * @return true is the request is from the local node
     * @throws ServletException if an error occurs
     */
    private boolean usingLocalHost(           
            HttpServletRequest request)
        throws ServletException
    {
        // First contact the local brain interface and get the addresses of the system
        LocalBrainInterface localBrain = null;
        AbstractList ipAddresses = null;
        
        // Assume no local host until an address matches
        boolean usingLocalHost = false;
        
        try
        {
            // Get the local brain interface
            localBrain = LocalBrainInterface.getLocalBrainInterfaceSingleton();                        
            
            // Now get the IP addresses known by the local brain interface
            ipAddresses = localBrain.getIpAddresses( false );
        }
        catch( LocalBrainInterfaceException lbie )
        {
            lbie.logException( " XMLRPCServlet could NOT get an instance of the LocalBrainInterface " );
            throw new ServletException();
        }
        catch( SixDegreesException sde )
        {
            sde.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
            throw new ServletException();
        }
        
        // The comparison is textual and ignores case, so the same address written in two forms
        // does not match.
        String remoteAddr = request.getRemoteAddr();
        
        // Iterate over the network addresses of this machine
        for(
                Iterator it = ipAddresses.iterator(); 
                it.hasNext(); )
        {
            String ipAddress = (String) it.next();
            
            // Check whether the remote address is one of this machine's addresses
            if( ipAddress.equalsIgnoreCase( remoteAddr ) )
            {
                usingLocalHost = true;
                break;
            }
        }
        
        // If the remote address was not part of the list, then force the LocalBrain
        // interface to update its list then iterate over it once more, if it 
        // is not in the list then exclude the user        
        if( !usingLocalHost )
        {
            SixDegreesException.mLog.error( 
                    new StringBuffer( " Remote Address: " )
                    .append( request.getRemoteAddr() )
                    .append( " not in list - forcing update of address list" )
                    .toString() 
                    );
            
            // Force one update of the IP network list from the interface
            try
            {
                // The cached list is refreshed once, covering an address gained after it was
                // cached. If the address is still absent, the request is refused.
                ipAddresses = localBrain.getIpAddresses( true );
            }
            catch( SixDegreesException sde )
            {
                sde.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
                throw new ServletException();
            }
       
            // Now, walk over the addresses one more time until we find an address 
            // the matches the remote address
            for(
                    Iterator it = ipAddresses.iterator(); 
                    it.hasNext(); )
            {
                String ipAddress = (String) it.next();
                
                if( ipAddress.equalsIgnoreCase( remoteAddr ) )
                {
                    usingLocalHost = true;
                    break;
                }
            }            
        }  
        return usingLocalHost;
    }
}
