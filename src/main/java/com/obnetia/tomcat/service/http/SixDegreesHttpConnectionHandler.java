package com.obnetia.tomcat.service.http;

import com.obnetia.event.DoesNounExistEvent;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.LocalBrainAliveEvent;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.TrollEvent;

import org.apache.log4j.Category;
import org.apache.tomcat.service.http.HttpConnectionHandler;

/**
 * The HTTP related threads for the Tomcat Web server
 */
public class SixDegreesHttpConnectionHandler
    extends HttpConnectionHandler
{ 
   private static Category mLog = Category.getInstance("com.obnetia.tomcat.service.http");
	
   /**
    * Thread started once after Tomcat's servlet initialization which
    * checks that the database answers and then announces that the
    * Local Brain is alive.
    */
   private static class PostServletInitThread extends Thread
   {
      private EventManager eventManager;
      
      private long then;
      private long now;
    
      PostServletInitThread()
      {
         eventManager = null;
      }
      
      /**
       *  Fires a DoesNounExistEvent until the database answers
       *  or the retries run out, then fires a LocalBrainAliveEvent.
       */ 
      public void run()
      {
         
         try {
              eventManager = EventManager.getEventManagerSingleton();
         } catch (NoEventManagerException nem) {
              mLog.error(" NO EVENT MANAGER AVAILABLE FOR THE TROLLING THREAD !! ", nem);
              // Without a manager the thread ends without announcing anything.
              return;
         } //End of try-catch
   
         DoesNounExistEvent dnee = new DoesNounExistEvent(this);
         // The noun stays null; the event only shows whether fireEvent succeeds.
         dnee.setNounToCheck(null);
         
        //Wait until database is ready or until 2 tries have passed
        int i=0;
        // At most two attempts with no pause between them. Success sets i to 10 to leave the loop,
        // so i == 2 afterwards means both attempts failed.
        while (i < 2)
        {
            try {
                eventManager.fireEvent(dnee);
                mLog.info("The database answered");
                i=10; //end cycle
            } catch(Exception e) {
                mLog.debug("Database is not ready ! Debug: "+e.toString());
                i++;
            }
        }
        
        if (i==2)
            mLog.error("It takes too long for the database to start.Problems may have happend.");
        
        // Fired even when the database never answered.
        try{
            //Tell Legend that Local Brain is alive
            eventManager.fireEvent(new LocalBrainAliveEvent(this));
         } //End of try-catch
         catch(EventException e)
         {
            e.logException("Error firing Local Brain Alive event");
         } //End of catch
    
      } //End of run method
      
      private void troll() {
      	
         try{
            eventManager.fireEvent(new TrollEvent(this));
         } //End of try-catch
         catch(EventException e)
         {
            e.logException("Error trolling in post-servlet init");
         } //End of catch

  	 //Check if on mac
  	 System.getProperty("os.name").equalsIgnoreCase( "Mac OS X" );
      }
   }
    
   private static boolean mHandlerStarted = false;  
   
   public Object[] init()
   {
      Object[] ret = super.init();
      // The static flag starts the thread at most once per class load. It is set before the event
      // manager check, so if no manager exists, the thread never starts, even on later init calls.
      if( !mHandlerStarted )
      {
         mHandlerStarted = true;
         Thread initThread = null;
         try {
             // Only checks that a manager exists; the thread fetches its own.
             EventManager em = EventManager.getEventManagerSingleton();
         } catch (NoEventManagerException nem) {
             mLog.error(" NO EVENT MANAGER AVAILABLE AT WEB SERVER STARTUP !! ", nem);
             return ret;
         } //End of try-catch
         initThread = new PostServletInitThread();
         initThread.start();
      }
      return ret;
   }

} //End of class
