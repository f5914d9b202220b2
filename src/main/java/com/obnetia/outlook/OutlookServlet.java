package com.obnetia.outlook;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.AbstractList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Outlook agent servlet: creates the OutlookAgent (which registers itself
 * with the AgentManager and the event bus) and serves its test command.
 * 
 * <p>Title: Six Degrees</p>
 * <p>Class: OutlookServlet</p>
 * <p>Description: Servlet for handling Outlook Agent HTTP requests</p>
 */
public class 
OutlookServlet
        extends HttpServlet
{
    /** The Outlook agent */
    private OutlookAgent mAgent = null;

    /**
     * @see javax.servlet.Servlet#destroy()
     */
    public void destroy()
    {
        if( mAgent != null )
        {
            mAgent.deinit();
        }
    }

    /**
     * Process the HTTP Get request: /test/load_outlook_agent loads the
     * native libraries and sends the user back to the test page.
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
        // ----------------------      SECURITY   ---------------------------------
        if( !usingLocalHost( request ) )
        {
            SixDegreesException.mLog.error( 
                    new StringBuffer(              
                            " Unauthorized attempt to access port from remote address: ")
                            .append( request.getRemoteAddr() ).toString());
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            response.setContentType( "text/html" );
            PrintWriter writer = response.getWriter();
            writer.println( "<html><head><title>Six Degrees Error Page</title></head><body><b>" );
            writer.println( "You are not authorized to access this area of the local brain.  <p>Your attempt has been logged.<p>Have a nice day" );
            writer.println( "</b></body></html>" );
            return;
        }

        // Test commands live under the /test servlet path
        if( "/test".equals( request.getServletPath() ) )
        {
            if( "/load_outlook_agent".equals( request.getPathInfo() ) )
            {
                OutlookAgent.loadLibrary();
            }

            // Redirect back to the test page
            String takeMeHome = "http://localhost:15153/sixdegrees/test";
            response.sendRedirect( takeMeHome );                        
            return;
        }
        throw new ServletException( " NO PATH WAS SET !!" );
    }

    /**
     * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) 
        throws ServletException
    {
        super.init(config);
        try
        {
            mAgent = new OutlookAgent();
        }
        catch( SixDegreesException sde )
        {
            sde.logException( "cannot create the Outlook agent" );
            throw new ServletException( sde );
        }
    }

    /**
     * Answers true if the current request comes from one of the
     * addresses of this machine, looking the addresses up again once
     * before refusing
     *    
     * @param request the http request
     * @return true is the request is from the local node
     * @throws ServletException if an error occurs
     */
    private boolean usingLocalHost(           
            HttpServletRequest request)
        throws ServletException
    {
        try
        {
            LocalBrainInterface localBrain = LocalBrainInterface.getLocalBrainInterfaceSingleton();
            AbstractList ipAddresses = localBrain.getIpAddresses( false );
            if( ipAddresses.contains( request.getRemoteAddr() ) )
            {
                return true;
            }
            SixDegreesException.mLog.error( " Remote Address: " + request.getRemoteAddr() + " not in list - forcing update of address list" );
            return localBrain.getIpAddresses( true ).contains( request.getRemoteAddr() );
        }
        catch( SixDegreesException sde )
        {
            sde.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
            throw new ServletException();
        }
    }
}
