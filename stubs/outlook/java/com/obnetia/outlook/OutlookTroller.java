/*
 * A stand-in for Outlook's MAPI troller: the Java half of the native library OutlookTroller
 * (stubs/outlook/OutlookTroller.c), which hands each native method of OutlookAgent to the
 * static method of the same name here. Outlook's mail is a store folder on disk, named by
 * the system property outlook.store: one profile, named after the folder; one subfolder per
 * mail folder; one RFC 822 file per message (From, To, Cc, Subject, Date, Status headers,
 * a blank line, then the body).
 */
package com.obnetia.outlook;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.Agent;
import com.obnetia.event.AddMailMessage;
import com.obnetia.event.DoesNounExistEvent;
import com.obnetia.event.EventManager;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Category;

final class OutlookTroller
{
    static Category mLog = Category.getInstance( "com.obnetia.outlook.OutlookTroller" );

    /** The profile being trolled, the troll's queue and progress */
    private static String sProfile;
    private static LinkedList sQueue = new LinkedList();
    private static boolean sLimited;
    private static int sTotal;
    private static long sStart;

    /** The message files the new-mail sync knows of, or null */
    private static Set sSeen;

    static File store()
    {
        return new File( System.getProperty( "outlook.store", "outlook-store" ) ).getAbsoluteFile();
    }

    static File[] list( File folder, boolean folders )
    {
        ArrayList all = new ArrayList();
        File[] files = folder.listFiles();
        for( int i = 0; files != null && i < files.length; i++ )
            if( files[i].isDirectory() == folders && !files[i].getName().startsWith( "." ) ) all.add( files[i] );
        File[] sorted = (File[]) all.toArray( new File[all.size()] );
        Arrays.sort( sorted );
        return sorted;
    }

    static Set messages()
    {
        Set all = new HashSet();
        File[] folders = list( store(), true );
        for( int i = 0; i < folders.length; i++ ) all.addAll( Arrays.asList( list( folders[i], false ) ) );
        return all;
    }

    static String url( File message )
    {
        return URLGenerator.generateMsgOutlookURL( message.getParentFile().getName() + "/" + message.getName() );
    }

    static File file( String url )
    {
        StringBuffer id = new StringBuffer();
        if( !URLGenerator.decomposeMsgOutlookURL( url, id ) && !URLGenerator.decomposeOutlookFileUrl( url, id, new StringBuffer() ) ) return null;
        File f = new File( store(), id.toString() );
        return f.isFile() ? f : null;
    }

    /** The headers of a message, lower-cased names, and its body under "" */
    static Map read( File message ) throws SixDegreesException
    {
        Map headers = new HashMap();
        try
        {
            String text = new String( Files.readAllBytes( message.toPath() ), "UTF-8" ).replaceAll( "\r\n", "\n" );
            int end = text.indexOf( "\n\n" );
            String[] lines = ( end < 0 ? text : text.substring( 0, end ) ).replaceAll( "\n[ \t]+", " " ).split( "\n" );
            for( int i = 0; i < lines.length; i++ )
                if( lines[i].indexOf( ':' ) > 0 ) headers.put( lines[i].substring( 0, lines[i].indexOf( ':' ) ).trim().toLowerCase(), lines[i].substring( lines[i].indexOf( ':' ) + 1 ).trim() );
            headers.put( "", end < 0 ? "" : text.substring( end + 2 ) );
        }
        catch( java.io.IOException ex )
        {
            throw new SixDegreesException( "cannot read " + message, ex );
        }
        return headers;
    }

    /** The people of an address header: "Name <address>" or "address", comma separated */
    static Vector people( String header )
    {
        Vector people = new Vector();
        String[] all = header == null ? new String[0] : header.split( ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)" );
        for( int i = 0; i < all.length; i++ )
        {
            String one = all[i].trim(), address = one, name = one;
            if( one.indexOf( '<' ) >= 0 )
            {
                address = one.substring( one.indexOf( '<' ) + 1, one.indexOf( '>' ) > 0 ? one.indexOf( '>' ) : one.length() ).trim();
                name = one.substring( 0, one.indexOf( '<' ) ).replace( '"', ' ' ).trim();
            }
            if( address.length() == 0 ) continue;
            Person person = new Person();
            person.setID( URLGenerator.generateOutlookPersonUrl( address ) );
            person.setName( name.length() > 0 ? name : address );
            person.setEmailAddress( address );
            people.add( person );
        }
        return people;
    }

    static Date date( String header )
    {
        String[] forms = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z" };
        for( int i = 0; header != null && i < forms.length; i++ )
        {
            try
            {
                return new SimpleDateFormat( forms[i], Locale.US ).parse( header.trim() );
            }
            catch( java.text.ParseException ex )
            {
            }
        }
        return null;
    }

    /** Hands one message to the datastore as Outlook's troller did: an AddMailMessage event */
    static String deliver( OutlookAgent agent, File file ) throws SixDegreesException
    {
        Map headers = read( file );
        String body = (String) headers.get( "" );
        Vector from = people( (String) headers.get( "from" ) ), recipients = people( (String) headers.get( "to" ) );
        recipients.addAll( people( (String) headers.get( "cc" ) ) );
        MailMessage message = new MailMessage();
        message.setID( url( file ) );
        message.setSubject( (String) headers.get( "subject" ) );
        message.setTopic( (String) headers.get( "subject" ) );
        message.setDate( date( (String) headers.get( "date" ) ) );
        message.setSender( from.isEmpty() ? null : ( (Person) from.get( 0 ) ).getName() );
        message.setContainerID( URLGenerator.generateMsgOutlookURL( file.getParentFile().getName() ) );
        message.setDigest( body.length() > 255 ? body.substring( 0, 255 ) : body );
        message.setSize( new Long( file.length() ) );
        message.setBeenRead( isMessageRead( agent, message.getID() ) );
        message.setProfileID( sProfile );
        EventManager.getEventManagerSingleton().fireEvent( new AddMailMessage( agent, message,
                from.isEmpty() ? null : (Person) from.get( 0 ), recipients, new Vector(), false ) );
        return message.getSubject();
    }

    // ---------------------------- the agent's native methods ----------------------------

    static String getPropertyFromAgent( OutlookAgent agent, String key )
    {
        String profile = store().getName();
        if( key.equals( "Profiles" ) || key.equals( "DefaultProfile" ) ) return profile;
        if( key.equals( "ActiveProfile" ) ) return sProfile;
        if( !key.equals( "TrollFolders" ) && !key.equals( "FoldersOf" + profile ) ) return null;
        StringBuffer folders = new StringBuffer();
        File[] all = list( store(), true );
        for( int i = 0; i < all.length; i++ )
            folders.append( all[i].getName() ).append( '#' ).append( profile ).append( '/' ).append( all[i].getName() ).append( '#' ).append( all[i].getName() ).append( ';' );
        return folders.toString();
    }

    static void setTrollProfile( OutlookAgent agent, String profile )
    {
        sProfile = profile;
    }

    static void initMAPI( OutlookAgent agent ) throws SixDegreesException
    {
        sProfile = (String) agent.getProperty( "TrollProfile" );
        mLog.info( "OutlookTroller stand-in: logged on to profile " + sProfile + " over the store " + store() );
    }

    static void deinitMAPI( OutlookAgent agent )
    {
        sQueue.clear();
        sSeen = null;
    }

    static boolean checkOutlook( OutlookAgent agent, boolean trolling )
    {
        return store().isDirectory();
    }

    static boolean isOutlookAppRunning( OutlookAgent agent )
    {
        return store().isDirectory();
    }

    static boolean launchOutlook( OutlookAgent agent )
    {
        mLog.info( "OutlookTroller stand-in: would launch Outlook on " + store() );
        return store().isDirectory();
    }

    static void threadIdle( OutlookAgent agent )
    {
    }

    /** A limited troll delivers the messages written since the start of the last troll that went through */
    static synchronized void initTroll( OutlookAgent agent, boolean limited ) throws SixDegreesException
    {
        sQueue.clear();
        sLimited = limited;
        sStart = System.currentTimeMillis();
        Long stamp = (Long) agent.getProperty( "TrollTimestamp" );
        File[] folders = list( store(), true );
        for( int i = 0; i < folders.length; i++ )
        {
            File[] files = list( folders[i], false );
            for( int j = 0; j < files.length; j++ )
                if( !limited || stamp == null || files[j].lastModified() >= stamp.longValue() ) sQueue.add( files[j] );
        }
        sTotal = sQueue.size();
    }

    static synchronized boolean addMoreMessages( OutlookAgent agent ) throws SixDegreesException
    {
        if( sQueue.isEmpty() ) return false;
        File file = (File) sQueue.removeFirst();
        String subject = deliver( agent, file );
        if( !sLimited )
        {
            int done = sTotal - sQueue.size();
            long elapsed = System.currentTimeMillis() - sStart;
            OutlookAgentStatus status = new OutlookAgentStatus();
            status.setTaskId( "troll" );
            status.setAgentUrl( agent.getAgentUrl() );
            status.setItemLabel( file.getParentFile().getName() );
            status.setItemName( subject == null ? file.getName() : subject );
            status.setItemClass( MailMessage.class.getName() );
            status.setMaxItemCount( sTotal );
            status.setCurItemCount( done );
            status.setElapsedTime( elapsed );
            status.setTimeRemaining( elapsed * ( sTotal - done ) / done );
            if( agent.updateStatus( status ) == Agent.STOP_TASK ) return false;
        }
        return !sQueue.isEmpty();
    }

    static synchronized void deinitTroll( OutlookAgent agent )
    {
        sQueue.clear();
    }

    static synchronized void updateTimestampOfFolders( OutlookAgent agent ) throws SixDegreesException
    {
        if( sQueue.isEmpty() ) agent.setProperty( "TrollTimestamp", new Long( sStart ) );
    }

    static synchronized void clearSyncNewMailCache( OutlookAgent agent )
    {
        sSeen = messages();
    }

    static synchronized void deinitSyncNewMail( OutlookAgent agent )
    {
        sSeen = null;
    }

    static synchronized void syncMailThread( OutlookAgent agent ) throws SixDegreesException
    {
        Set now = messages(), added = new HashSet( now );
        if( sSeen != null ) added.removeAll( sSeen );
        else added.clear();
        sSeen = now;
        for( java.util.Iterator i = added.iterator(); i.hasNext(); ) deliver( agent, (File) i.next() );
    }

    static Object[] syncMail( OutlookAgent agent, Object[] urls ) throws SixDegreesException
    {
        ArrayList gone = new ArrayList();
        for( int i = 0; i < urls.length; i++ )
        {
            File file = file( (String) urls[i] );
            if( file == null )
            {
                gone.add( urls[i] );
                continue;
            }
            MailMessage message = new MailMessage();
            message.setID( (String) urls[i] );
            DoesNounExistEvent exists = new DoesNounExistEvent( agent );
            exists.setNounToCheck( message );
            EventManager.getEventManagerSingleton().fireEvent( exists );
            if( !exists.getResult() ) deliver( agent, file );
        }
        return gone.toArray();
    }

    static int getContainerItemCount( OutlookAgent agent, String containerUrl )
    {
        return getContainerItems( agent, containerUrl ).length;
    }

    static String[] getContainerItems( OutlookAgent agent, String containerUrl )
    {
        StringBuffer folder = new StringBuffer();
        URLGenerator.decomposeMsgOutlookURL( containerUrl, folder );
        File[] files = list( new File( store(), folder.toString() ), false );
        String[] urls = new String[files.length];
        for( int i = 0; i < files.length; i++ ) urls[i] = url( files[i] );
        return urls;
    }

    static String getMessageText( OutlookAgent agent, String url ) throws SixDegreesException
    {
        File file = file( url );
        return file == null ? null : (String) read( file ).get( "" );
    }

    static boolean isMessageValid( OutlookAgent agent, String url )
    {
        return file( url ) != null;
    }

    static boolean isMessageRead( OutlookAgent agent, String url ) throws SixDegreesException
    {
        File file = file( url );
        String status = file == null ? null : (String) read( file ).get( "status" );
        return status != null && status.indexOf( 'R' ) >= 0;
    }

    static boolean isAttachmentValid( OutlookAgent agent, String url )
    {
        return file( url ) != null;
    }

    static void openMailMessage( OutlookAgent agent, String id )
    {
        mLog.info( "OutlookTroller stand-in: would open the mail message " + id + " (" + file( id ) + ")" );
    }

    static void openContact( OutlookAgent agent, String id, String name )
    {
        mLog.info( "OutlookTroller stand-in: would open the contact " + name + " <" + id + ">" );
    }

    static void openFile( OutlookAgent agent, String url )
    {
        mLog.info( "OutlookTroller stand-in: would open the attachment " + url );
    }
}
