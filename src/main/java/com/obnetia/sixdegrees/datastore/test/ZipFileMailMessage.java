/*
 * Builds a mail message noun from one text entry of a zip file. The constructor stores the
 * MapNode, ZipFile and Profile as properties and then calls readFile, which reads them back.
 * readFile parses header lines up to the first blank line, filling in the sender, the To/Cc
 * recipients, subject, topic, date and attachments. The rest of the entry becomes the body.
 * readPerson turns "name <address>" text into ZipFilePerson objects, and attachment names become
 * ZipFileFileInstance siblings.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.nouns.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.apache.log4j.Category;
import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;

class ZipFileMailMessage extends MailMessage
{

    public static final String mProfileKey = "Profile";
    public static final String mMapNodeKey = "MapNode";
    public static final String mZipFileKey = "ZipFile";
    /**
     * Filled only by readFile; To and Cc people both go into mRecipients, and a From line with no
     * text leaves mSender null.
     */
    Person mSender = null;
    Vector mRecipients = new Vector();
    Vector mAttachments = new Vector();
    /**
     * Parses "Sent:" values of the form eight-digit date, literal T, then 24-hour hh:mm:ss; the
     * one formatter is shared by every instance.
     */
    static SimpleDateFormat mFormatter = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
    static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.test");

    public ZipFileMailMessage(Profile p, ZipFile z, MapNode context)
        throws IOException
    {
        // These must be set before readFile, which reads all three back through the getters.
        setProperty("MapNode", context);
        setProperty("ZipFile", z);
        setProperty("Profile", p);
        setName(context.mName);
        setID(context.getPath());
        setProfileID(p.getID());
        readFile();
    }

    private void addAttachments(String attachments)
    {
        Profile p = getProfile();
        MapNode context = getMapNode();
        // The list is split on ";" and blank tokens are skipped; a name that cannot be resolved is
        // logged and skipped, so the remaining attachments are still added.
        for(StringTokenizer st = new StringTokenizer(attachments, ";"); st.hasMoreTokens();)
        {
            String token = st.nextToken();
            token = token.trim();
            if(token.length() > 0)
                try
                {
                    ZipFileFileInstance z = new ZipFileFileInstance(p, token, context);
                    mAttachments.add(z);
                }
                catch(IOException e)
                {
                    mLog.error("Exception adding attachments", e);
                }
        }

    }

    public MapNode getMapNode()
    {
        return (MapNode)getProperty("MapNode");
    }

    public Profile getProfile()
    {
        return (Profile)getProperty("Profile");
    }

    public ZipFile getZipFile()
    {
        return (ZipFile)getProperty("ZipFile");
    }

    private void readFile()
        throws IOException
    {
        MapNode context = getMapNode();
        ZipFile z = getZipFile();
        Profile p = getProfile();
        // A node with no ZipEntry cannot be read, so the message cannot be built from it.
        if(context.mEntry == null)
            throw new IOException((new StringBuffer("No ZipEntry for ")).append(context.mName).toString());
        InputStream is = z.getInputStream(context.mEntry);
        if(is == null)
            throw new IOException((new StringBuffer("Cannot get input stream for: ")).append(context.mEntry.getName()).toString());
        // The entry text is decoded as windows-1252 whatever the platform default charset is.
        LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is, "windows-1252"));
        try
        {
            // header lines run up to the first blank line (or end of file)
            for(String s = lnr.readLine(); s != null && s.trim().length() > 0; s = lnr.readLine())
                if(s.startsWith("From:"))
                {
                    // Drops the 5-character "From:" prefix; readPerson throws if the rest lacks a
                    // <...> part, which aborts the whole constructor.
                    String person = s.substring(5).trim();
                    if(person.length() > 0)
                        mSender = readPerson(person);
                    else
                        mLog.error("This message has no sender!");
                }
                else
                if(s.startsWith("Sent:"))
                {
                    String date = s.substring(5).trim();
                    try
                    {
                        // An unparseable date is logged and replaced with the current time rather
                        // than failing the message.
                        setDate(mFormatter.parse(date));
                    }
                    catch(ParseException e)
                    {
                        mLog.warn((new StringBuffer("Date is invalid: ")).append(date).toString());
                        setDate(new Date());
                    }
                }
                else
                if(s.startsWith("To:"))
                {
                    // Drops "To:" and parses each ";"-separated person; a malformed entry throws
                    // IOException from readPerson.
                    String people = s.substring(3);
                    for(StringTokenizer st = new StringTokenizer(people, ";"); st.hasMoreTokens();)
                    {
                        String token = st.nextToken();
                        token = token.trim();
                        if(token.length() > 0)
                        {
                            Person recipient = readPerson(token);
                            mRecipients.add(recipient);
                        }
                    }

                }
                else
                if(s.startsWith("Cc:"))
                {
                    // Cc people go into the same list as To people, so the two cannot be told
                    // apart later.
                    String people = s.substring(3);
                    for(StringTokenizer st = new StringTokenizer(people, ";"); st.hasMoreTokens();)
                    {
                        String token = st.nextToken();
                        token = token.trim();
                        if(token.length() > 0)
                        {
                            Person recipient = readPerson(token);
                            mRecipients.add(recipient);
                        }
                    }

                }
                else
                if(s.startsWith("Subject:"))
                    setSubject(s.substring(8).trim());
                else
                if(s.startsWith("Topic:"))
                    setTopic(s.substring(6).trim());
                else
                if(s.startsWith("Attachments:"))
                    addAttachments(s.substring(12).trim());
                else
                if(s.startsWith("Attachment:"))
                    addAttachments(s.substring(11).trim());
            
            // Every message gets the same fixed container ID.
            setContainerID("MsgStore://Test_Container_ID");
            String subject = getSubject();
            // A message with no Subject line gets "No Subject", so the topic code below always has
            // a non-null subject.
            if(subject == null)
            {
                subject = "No Subject";
                setSubject(subject);
            }
            if(getTopic() == null)
            {
                String topic = subject;
                // Only "RE:" and "Re:" are stripped, along with one further character: "Re: plan"
                // gives "plan", and other case variants are kept.
                if(subject.startsWith("RE:") || subject.startsWith("Re:"))
                    topic = subject.substring(4);
                setTopic(topic);
            }
            StringBuffer body = new StringBuffer();
            String line;
            // Everything after the blank separator line, which the header loop consumed, is body;
            // each line gets "\n", so CRLF endings come out as LF.
            while((line = lnr.readLine()) != null) 
            {
                body.append(line);
                body.append("\n");
            }

            String bt = body.toString();
            setBodyText(bt);
            // Size is the body's character count after newline normalization, not the entry's byte
            // size.
            setSize(new Long(bt.length()));
            // The digest is at most the first 255 characters of the body.
            if(bt.length() > 255)
                setDigest(bt.substring(0, 255));
            else
                setDigest(bt);
        }
        finally
        {
            // Closing the reader also closes the zip entry stream, even when parsing throws.
            lnr.close();
        }
    }

    private Person readPerson(String name)
        throws IOException
    {
        Person p = null;
        Perl5Util util = new Perl5Util();
        // The greedy pattern splits at the last "<": "A B <a@b>" gives name "A B " with its
        // trailing space kept and address "a@b".
        boolean match = util.match("m/(.*)<(.*)>/", name);
        MatchResult result = util.getMatch();
        if(match)
        {
            String personName = result.group(1);
            String address = result.group(2);
            // The address serves as both the person's ID and email address.
            p = new ZipFilePerson(address, personName, address);
        } else
        {
            // Text without a <...> part is rejected with the offending value in the message.
            throw new IOException((new StringBuffer("Failed to match: ")).append(name).toString());
        }
        return p;
    }

    public void setMapNode(MapNode context)
    {
        setProperty("MapNode", context);
    }

    public void setProfile(Profile p)
    {
        setProperty("Profile", p);
    }

    public void setZipFile(ZipFile zip)
    {
        setProperty("ZipFile", zip);
    }

}
