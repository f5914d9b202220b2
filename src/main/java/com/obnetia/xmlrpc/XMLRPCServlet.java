package com.obnetia.xmlrpc;

import com.obnetia.SixDegreesException;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.EventManagerRuntimeException;
import com.obnetia.event.LocalBrainAliveEvent;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterface;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterfaceException;
import com.obnetia.sixdegrees.localbrain.SignalThrower;
import com.obnetia.sixdegrees.log.LogConfiguration;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcServer;

/**
 *  Provides a suite of services via XMLRPC to access the local brain.
 */
public final class XMLRPCServlet extends HttpServlet implements BaseListener
{

  private static final String MIME_XML   =   "text/xml";
  private static final String ISO_LATIN_1 =  "ISO-8859-1";
	private static final String UTF_8 =   "UTF-8";


  private static boolean runningOnWindows = false;

	/**
	 * volatile so that a true written by doEvent on one thread is seen by reads on other threads.
	 */
	private volatile boolean mLocalBrainIsAlive = false;


  private static final String   kTestURL = "/test";


  static Category mLog = null;


  private EventManager                   mEventMgr;
  private XmlRpcServer                   mXmlRpcMgr;
  private LocalBrainInterface            mLBI   = null;
  private boolean                        mActive = false;
  private SignalThrower                  mSignalThrower = null;


  static {
    mLog = Category.getInstance("com.obnetia.xmlrpc");

    // Decides in init whether MacSignalThrower is loaded. On Windows mSignalThrower stays null.
    if ((System.getProperty("os.name")).startsWith("Windows")) {
      runningOnWindows = true;
    }
  }



  static Class localBrainAliveEventClass;


  /**
   * Turns the checked ClassNotFoundException into an Error, so callers such as getPriority need no
   * throws clause.
   */
  static Class loadClass( String className ) {
    try {
      return Class.forName(className);
    } catch( ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }


	//=======================================================================================
  /**
   *  Marks the local brain as alive once its startup event arrives.
   */
  public void doEvent( LocalBrainAliveEvent event ) throws SixDegreesException
  {
		mLog.info("The XML-RPC version of the Local Brain Interface has received the LocalBrainAliveEvent");
		mLocalBrainIsAlive = true;

		return;
	}


  protected void doGet( HttpServletRequest request, HttpServletResponse response ) 
			throws ServletException, IOException
  {

		// On every OS, Windows too, only this machine is served, also before the local brain is alive
		boolean usingLocalHost = usingLocalHost( request );

		// Remote callers are refused. Both their address and this machine's known addresses are
		// logged, and an error page is written.
		if( ! usingLocalHost ) {
			AbstractList ipList = null;

			try {
				LocalBrainInterface lbi = LocalBrainInterface.getLocalBrainInterfaceSingleton();
				ipList = lbi.getIpAddresses( false );
			} catch( LocalBrainInterfaceException exc ) {
        exc.logException( " XMLRPCServlet could NOT get an instance of the LocalBrainInterface " );
				throw new ServletException();
			} catch( com.obnetia.SixDegreesException exc ) {
        exc.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
				throw new ServletException();
			}

			int i = 0;
			StringBuffer myList = new StringBuffer(" { ");
			Iterator iter = ipList.iterator();
			while( iter.hasNext() ) {
				// i counts items so that the separator goes only between addresses. For example,
				// [a, b] gives " { a , b } " and an empty list gives " {  } ".
				if( i++ == 0 ) {
					myList.append( (String)iter.next() );
				} else {
					myList.append( " , ").append((String)iter.next() );
				}
			}
			myList.append(" } ");
			SixDegreesException.mLog.error(" Unauthorized attempt to access XMLRPC port from remote address: "
												+request.getRemoteAddr());
			SixDegreesException.mLog.error(" This machine knows itself by the following addresses "+myList.toString());

			Locale locale = Locale.getDefault();

			generateNotLocalHostPage( request, response, locale );

      response.setStatus( HttpServletResponse.SC_FORBIDDEN );
		} else {
			// Local GET requests get the diagnostic dump from processRequest and never reach the
			// XML-RPC server.
			mLog.debug("jdoe doGet: ["+request.getPathInfo()+"]");
      processRequest( request, response );
		}
  }




  public void doPost( HttpServletRequest request, HttpServletResponse response ) 
			throws IOException, ServletException
  {
    // Make sure things were setup correctly
    if ( mActive ) {

		// On every OS, Windows too, only this machine is served, also before the local brain is alive
		boolean usingLocalHost = usingLocalHost( request );

		if( ! usingLocalHost ) {
			AbstractList ipList = null;
			try {
				ipList = mLBI.getIpAddresses( false );
			} catch( LocalBrainInterfaceException exc ) {
				exc.logException( " XMLRPCServlet having problems with the LocalBrainInterface " );
				throw new ServletException();
			} catch( com.obnetia.SixDegreesException exc ) {
        exc.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
				throw new ServletException();
			}

			int i = 0;
			StringBuffer myList = new StringBuffer(" { ");
			Iterator iter = ipList.iterator();
			while( iter.hasNext() ) {
				// Same formatting as in doGet: the separator goes only between entries.
				if( i++ == 0 ) {
					myList.append( (String)iter.next() );
				} else {
					myList.append( " , ").append((String)iter.next() );
				}
			}
			myList.append(" } ");
			SixDegreesException.mLog.error(" Unauthorized attempt to access XMLRPC port from remote address: "
												+request.getRemoteAddr());
			SixDegreesException.mLog.error(" This machine knows itself by the following addresses "+myList.toString());

			Locale locale = Locale.getDefault();

			generateNotLocalHostPage( request, response, locale );

      response.setStatus( HttpServletResponse.SC_FORBIDDEN );
		} else {
			ServletInputStream  is = request.getInputStream();


			// buffered so the stream supports mark()
			InputStream         bis = new BufferedInputStream(is);

			// record what's coming in for debugging
			if ( mLog.isDebugEnabled() && request.getContentLength() >= 0 )
			{
					int read = 0;
					int offset = 0;

					int contentLen = request.getContentLength();

					byte[] bytes = new byte[contentLen];

					while (offset < bytes.length && (read = bis.read(bytes, offset, bytes.length-offset)) != -1)
					{
							offset += read;
					}

					// The capture loop has already consumed the request body, so the handler is
					// given the captured bytes instead of the drained stream. If the stream ends
					// early, only the 'offset' bytes actually read are passed on.
					bis = new ByteArrayInputStream(bytes, 0, offset);

					// Decoded as UTF-8 to match the encoding given to XmlRpc in init. The response
					// log below does the same.
					mLog.debug("IN\n-----\n" + new String(bytes, 0, offset, UTF_8) + "\n-----\n");
			}

			// Hand the inputStream to the xmlrpc handler
			byte[] result = mXmlRpcMgr.execute(bis);

			if ( mLog.isDebugEnabled() )
			{
					mLog.debug("OUT\n-----\n" + new String(result, UTF_8) + "\n-----\n");
			}

			response.setContentType( MIME_XML );
			// Set from the byte array, so the length counts bytes and not characters.
			response.setContentLength( result.length );

			// and out it goes
			OutputStream os = response.getOutputStream();
			os.write(result);
			os.flush();
		}
    }
  }


  ////////////////////////////////////////////////////////////////////////////////////////////
  //  HTML Generation Routines for Error Page
  ////////////////////////////////////

  protected void generateNotLocalHostPage( HttpServletRequest  request,
                         HttpServletResponse response,
                         Locale              locale )
                        throws ServletException,
                               IOException
  {
        PrintWriter os = response.getWriter();

        os.println("<html>");
        os.println("<head>");
        os.println("<link rel=\"stylesheet\" href=\"/sixdegrees/demo.css\">");
        os.println("<title>Six Degrees Error Page</title>");
        os.println("<script language=\"JavaScript1.2\" src=\"http://localhost:15153/file/util.js\"></script>");
        os.println ("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
        os.println("</head>");
        os.println("<!-- *****start: page header *****-->");
        os.println("<body bgcolor=\"#ffffff\" leftmargin=\"0\" topmargin=\"0\">");
        os.println("");
        os.println("<!-- *****end: page header *****-->");
        
        String pageTitle = "Six Degrees Error Page";

        generatePageHeaderTable(os, pageTitle);

        os.println("<div class=\"main\">");
        os.println("<b>");
        os.println("You are not authorized to access this area of the local brain.  "+
                  "<p>Your attempt has been logged.<p>"+
                  "Have a nice day");
        os.println("</div>");
      os.println("</b>");
      os.println("</body>");
      os.println("</html>");
    }



    //**************************************
    //*    - generatePageHeaderTable(PrintWriter, String) 
    //*    - constructs html for the header information of the page
    //**************************************
    private void generatePageHeaderTable(PrintWriter pw, String pageTitle) 
        throws ServletException, IOException
    {
        pw.println("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" bgcolor=\"#ffffff\">");

        pw.println("<tr>");
        pw.println("<td bgcolor=\"#ffffff\" width=\"100%\" height=\"20\">&nbsp;</td>");
        pw.println("</tr>");
        pw.println("<tr>");
        pw.println("<td bgcolor=\"#ffffff\" align=\"center\" valign=\"top\">");
        pw.println("<img src=\"/sixdegrees/title.gif\" width=\"390\" height=\"60\" alt=\"\" border=\"0\"></td>");
        pw.println("");
        pw.println("</tr>");
        pw.println("");
        pw.println("    <tr>");
        pw.println("     <td bgcolor=\"#ffffff\" height=\"20\" valign=\"middle\" nowrap colspan=\"4\" align=\"center\">");
        pw.println("     </td>");
        pw.println("    </tr>");
        pw.println("<!-- Start: page title -->");
        pw.println("<tr>");
        pw.println("<td bgcolor=\"#4660B3\" height=\"40\" valign=\"middle\" nowrap colspan=\"4\" align=\"left\">");
        pw.println("<div class=\"titleHead\">");
        pw.println("<b>");
        pw.println(pageTitle);
        pw.println("</b>");
        pw.println("</div>");
        pw.println("</td>");
        pw.println("<!-- End: page title -->");
        pw.println("</tr>");
        pw.println("</table>");
    }




	/**
	 * LocalBrainAliveEvent is asked for at normal priority, and every other event class at low
	 * priority.
	 */
	public int getPriority(Class eventClass) 
  {
		int priority = 0;

		// The Class for LocalBrainAliveEvent is looked up by name on the first call and then
		// cached. A missing class surfaces as NoClassDefFoundError through loadClass.
		if (eventClass.equals( localBrainAliveEventClass != null ?
			localBrainAliveEventClass : (localBrainAliveEventClass = loadClass( "com.obnetia.event.LocalBrainAliveEvent" ))))
		{

			priority = PRIORITY_NORMAL;

		}
		else
		{
			priority = PRIORITY_LOW;
		}
		return priority;
	}


  //
  //
  //  ServerLet Startup routines and such...
  //
  //
  public void init( ServletConfig config ) throws ServletException 
  {
    // Must come first: getServletConfig(), init parameters and the context used by processRequest
    // depend on it.
    super.init( config );

    LogConfiguration.configure();

    // request the event manager and tell it we're interested in knowing
    // about events
    try
    {
      mEventMgr = EventManager.getEventManagerSingleton();
      mEventMgr.addEventListener( this );
			// Fetched here only so that a failure to create the RPC interface aborts init before
			// anything else is set up.
			LocalBrainRPCInterface.getLocalBrainRPCInterfaceSingleton();
			mLBI = LocalBrainInterface.getLocalBrainInterfaceSingleton();


      if( ! runningOnWindows ) {
        // dynamically load Mac Handler Construction Class
        mLog.info( "Dynamically loading class - com.obnetia.xmlrpc.MacSignalThrower" );
        // Loaded by name so that Windows never needs the class. Any failure to find, create or
        // access it fails init.
        mSignalThrower = (SignalThrower)(Class.forName( "com.obnetia.xmlrpc.MacSignalThrower").newInstance());
        mLog.info( "                            successfully loaded..." );
      }
    } catch( LocalBrainInterfaceException exc ) {
        exc.logException( " XMLRPCServlet could NOT get an instance of the LocalBrainInterface " );
				throw new ServletException();

    } catch( LocalBrainRPCInterfaceException ex ) {
        ex.logException( " XMLRPCServlet could NOT get an instance of the LocalBrainInterface " );
				throw new ServletException();

    } catch( ClassNotFoundException exc ) {
        com.obnetia.SixDegreesException.mLog.error( "CANNOT FIND CLASS com.obnetia.xmlrpc.MacSignalThrower", exc );
				throw new ServletException();

    } catch( InstantiationException exc ) {
        com.obnetia.SixDegreesException.mLog.error( "CANNOT INSTANTIATE (BUT CAN FIND) CLASS com.obnetia.xmlrpc.MacSignalThrower", exc );
				throw new ServletException();

    } catch( IllegalAccessException exc ) {
        com.obnetia.SixDegreesException.mLog.error( "CANNOT ACCESS CLASS com.obnetia.xmlrpc.MacSignalThrower", exc );
        mLog.error(              "CANNOT ACCESS CLASS com.obnetia.xmlrpc.MacSignalThrower", exc );
				throw new ServletException();

    } catch( NoEventManagerException ex ) {
				com.obnetia.SixDegreesException.mLog.error( "Cannot Create Event Manager", ex );
				throw new ServletException();

		} catch( EventManagerRuntimeException exc ) {
				com.obnetia.SixDegreesException.mLog.error( "XMLRPCServlet has already been registered as a listener", exc );
		}

		// ok, xmlrpc is up - now bring up event listeners
    try
    {
        // Set before the server is created so that requests and responses use UTF-8.
        XmlRpc.setEncoding(UTF_8);

        mXmlRpcMgr = new XmlRpcServer();

        // The add-listener must be registered before the add events below are fired, or it would
        // not receive them and no handler would reach mXmlRpcMgr.
        XMLRPCAddListener xmlRpcAddListener = new XMLRPCAddListener( mXmlRpcMgr );
        mEventMgr.addEventListener( xmlRpcAddListener );


    }
    catch ( Exception ex ) 
    {
				// A failure here is logged and init continues, leaving mActive false until the
				// end.
				com.obnetia.SixDegreesException.mLog.error( "XMLRPCServlet has already been registered as a listener", ex );
				mActive = false;
    }

    // register each xmlrpc handler by firing an XMLRPCAddEvent for it
		try {
			// One event instance is reused. The name and handler are reset before each fireEvent,
			// so each fire carries only the pair set just before it.
			XMLRPCAddEvent addEvent = new XMLRPCAddEvent( this );
			RPCUnitTestHandler utHandler = new RPCUnitTestHandler();
			addEvent.setHandlerName( "UnitTest" );
			addEvent.setHandler( utHandler );
			mEventMgr.fireEvent( addEvent );

			LegendDataHandler legendDataHandler = new LegendDataHandler();
			addEvent.setHandlerName( "Legend" );
			addEvent.setHandler( legendDataHandler );
			mEventMgr.fireEvent( addEvent );

			LocalBrainRPCInterface lbi = LocalBrainRPCInterface.getLocalBrainRPCInterfaceSingleton();
			addEvent.setHandlerName( "LocalBrainRPCInterface" );
			addEvent.setHandler( lbi );
			mEventMgr.fireEvent( addEvent );

			EchoHandler echoHandler = new EchoHandler();
			addEvent.setHandlerName( "Echo" );
			addEvent.setHandler( echoHandler );
			mEventMgr.fireEvent( addEvent );

		} catch( com.obnetia.SixDegreesException exc ) {
			exc.logException( "Could not get access to the LocalBrainInterface");
			mActive = false;
			throw new ServletException();
		} catch ( Exception ex ) {
				mActive = false;
        mLog.error( "Error starting up xmlrpc servlet" );
				throw new ServletException();
		}

    // Reached only when every handler event fired without an exception. From here on doPost serves
    // requests.
    mActive = true;
  }


  /** Process the HTTP Get request */
  protected void processRequest( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
  {
    PrintWriter out = response.getWriter();

    // now do the work
    response.setContentType("text/plain");

    out.println("XMLRPC Snoop Servlet");
    out.println();

    out.println("Servlet init parameters:");
    for ( Enumeration i = getInitParameterNames(); i.hasMoreElements(); )
    {
      String name = (String)i.nextElement();
      String value = getInitParameter(name);
      out.println("   " + name + " = " + value);
    }
    out.println();

    out.println("Context init parameters:");
    ServletContext context = getServletContext();
    for ( Enumeration i = context.getInitParameterNames(); i.hasMoreElements(); )
    {
      String name = (String)i.nextElement();
      String value = context.getInitParameter(name);
      out.println("   " + name + " = " + value);
    }
    out.println();

    out.println("Context attributes:");
    for ( Enumeration i = context.getAttributeNames(); i.hasMoreElements(); )
    {
      String name = (String)i.nextElement();
      Object value = context.getAttribute(name);
      out.println("   " + name + " = " + value);
    }
    out.println();

    out.println("Request attributes:");
    for ( Enumeration i = request.getAttributeNames(); i.hasMoreElements(); )
    {
      String name = (String)i.nextElement();
      Object value = request.getAttribute(name);
      out.println("   " + name + " = " + value);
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

    out.println("Parameter names in this request:");
    for ( Enumeration i = request.getParameterNames(); i.hasMoreElements(); )
    {
      String name = (String)i.nextElement();
      String values[] = request.getParameterValues( name );
      out.print("   " + name + " = ");

      for ( int ii = 0; ii < values.length; ii++ )
      {
        out.print( values[ii] + " ");
      }
      out.println();
    }
    out.println();

    out.println("Headers in this request:");
    for ( Enumeration i = request.getHeaderNames(); i.hasMoreElements(); )
    {
      String name = (String)i.nextElement();
      String value = request.getHeader(name);
      out.println("   " + name + ": " + value);
    }
    out.println();

    out.println("Cookies in this request:");
    Cookie[] cookies = request.getCookies();
    // getCookies() returns null when the request carries no cookies
    if ( cookies != null )
    {
      for ( int i = 0; i < cookies.length; i++ )
      {
         Cookie c = cookies[i];
         out.println("   " + c.getName() + " = " + c.getValue());
      }
    }
    out.println();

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

    // getSession() creates a session when the request has none, so the dump always has a session
    // to show.
    HttpSession session = request.getSession();
    out.println("Requested Session Id: " + request.getRequestedSessionId());
    out.println("Current Session Id: " + session.getId());
    out.println("Session Created Time: " + session.getCreationTime());
    out.println("Session Last Accessed Time: " + session.getLastAccessedTime());
    out.println("Session Max Inactive Interval Seconds: " + session.getMaxInactiveInterval());
    out.println();

    out.println("Session values: ");
    for ( Enumeration i = session.getAttributeNames(); i.hasMoreElements(); )
    {
      String name = (String)i.nextElement();
      Object value = session.getAttribute(name);
      out.println("   " + name + " = " + value);
    }

    out.close();
  }


	/**
	 * Returns true only when the caller's address equals one of this machine's own addresses. The
	 * cached list is tried first; on a miss the list is refreshed and checked once more. Every
	 * miss is logged as an error, even when the refreshed list then matches. If the address list
	 * cannot be obtained, a ServletException is thrown and no page is written.
	 */
	private boolean usingLocalHost( HttpServletRequest request ) throws ServletException
	{

		boolean	retVal = false;
		String requestAddress = request.getRemoteAddr();
		

		AbstractList ipList = null;
		LocalBrainInterface lbi = null;
		try {
  		lbi = LocalBrainInterface.getLocalBrainInterfaceSingleton();
			ipList = lbi.getIpAddresses( false );
		} catch( LocalBrainInterfaceException exc ) {
      exc.logException( " XMLRPCServlet could NOT get an instance of the LocalBrainInterface " );
			throw new ServletException();
		} catch( com.obnetia.SixDegreesException exc ) {
      exc.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
			throw new ServletException();
		}

		/** Short Circuit if the entry is already there */
		Iterator iter = ipList.iterator();
		while( iter.hasNext() ) {
			// Compared ignoring case, so addresses that contain letters match whatever case either
			// side uses.
			if( ((String)iter.next()).equalsIgnoreCase( requestAddress ) ) {
				retVal = true;
				break;
			}
		}

		if( retVal ) {
			return retVal;
		}

		SixDegreesException.mLog.error( " Remote Address: "+request.getRemoteAddr()+" not in list - forcing update of address list" );

		try {
			// true makes the local brain rebuild its address list instead of returning the cached
			// one. This catches addresses gained since the list was built.
			ipList = lbi.getIpAddresses( true ); // pass in true, forces it to re-up the list
		} catch( com.obnetia.SixDegreesException exc ) {
      exc.logException( " LocalBrain could not determine the IP ADDRESSES for the local machine " );
			throw new ServletException();
		}

		iter = ipList.iterator();
		while( iter.hasNext() ) {
			if( ((String)iter.next()).equalsIgnoreCase( requestAddress ) ) {
				retVal = true;
				break;
			}
		}

		return retVal;

	}


} // XMLRPCServlet
