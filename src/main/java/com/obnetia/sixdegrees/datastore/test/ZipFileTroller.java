package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.EmailAgent;
import com.obnetia.event.AddEvent;
import com.obnetia.event.AddMailMessage;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.InstantiateFile;
import com.obnetia.event.IterateNouns;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.TrollEvent;
import com.obnetia.sixdegrees.datastore.DataStoreException;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Profile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Category;
import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;

/**
 * Exposes the entries of one zip file as mail: directory nodes become mail folders, and entries
 * ending in ".message" become messages reported through the shared event manager.
 */
public class ZipFileTroller extends EmailAgent implements BaseListener {
  private String mFilename;
  private ZipFile mZipFile;
  private Profile mProfile;
  private ZipFileMap mFileMap;
  private Vector mFolders = new Vector();
  
  static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.test");
  static boolean mStandalone = false;

  private boolean trollComplete = false;

  private static EventManager mEventManager;

  static Class mailFolderClass;

  /**
   * constructor
   */
  public ZipFileTroller(String filename) throws IOException {
    super("com.obnetia.sixdegrees.datastore.test.ZipFileTroller");
    
    mFilename = filename;
    // The zip is opened and its whole entry list is mapped once, here. Every later lookup goes
    // through mFileMap rather than the zip directory.
    mZipFile = new ZipFile(mFilename);
    mProfile = new ZipFileProfile(mFilename);
    mFileMap = new ZipFileMap();

    createMap();
    
    try {
      // mEventManager is static, so all instances share the singleton. main needs it assigned by
      // this constructor before it registers listeners.
      mEventManager = EventManager.getEventManagerSingleton();
    } catch (NoEventManagerException nemWillNotHappen) {
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an error so the lookup can sit inside an
   * expression.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private void createMap() {
    Enumeration fileList = mZipFile.entries();
    while (fileList.hasMoreElements()) {
      ZipEntry entry = (ZipEntry) fileList.nextElement();
      mFileMap.addEntry(entry);
    }
  }

  /**
   * delete
   */
  public void delete(BaseNoun noun) throws SixDegreesException {
    return;
  }


  /**
   * doEvent
   */
  public void doEvent(InstantiateFile event) throws DataStoreException {
    // Only IDs of the form "zip:<id>?path=<entry>" that name this profile are handled; anything
    // else is left for other listeners.
    String trueURL = event.mInFileInstance.getID();
    if (!trueURL.startsWith("zip:")) {
      // not zip: - not our problem, so return
      return;
    }

    Perl5Util perl5Util = new Perl5Util();
    // Both groups are greedy, so group 1 runs to the last "?path=". For
    // "zip:a?path=Inbox/1.message", zipId is "a" and the entry is "Inbox/1.message".
    perl5Util.match("m/zip:(.*)\\?path=(.*)/", trueURL);

    MatchResult m = perl5Util.getMatch();
    String zipId = m.group(1);
    String zipfileEntry = m.group(2);
    if (!zipId.equals(mProfile.getID())) {
      // Not us!
      return;
    }

    // Get the ZipEntry in the mFileMap structure
    MapNode node = mFileMap.getNode(zipfileEntry);
    ZipEntry entry = node.mEntry;

    // get an inputstream to read it
    InputStream in = null;
    try {
      in = mZipFile.getInputStream(entry);
    } catch (IOException exception) {
      String message = "Cannot get InputStream for " + entry.getName();
      throw new DataStoreException(message, null);
    }

    // the temp file can't be less than 3 characters
    String prefix = null;
    String postfix = null;

    // The greedy first group splits at the last dot: "a.b.message" gives prefix "a.b" and postfix
    // ".message". With no dot the postfix stays null, and createTempFile then uses ".tmp".
    if (perl5Util.match("m/(.*)(\\..*)/", node.mName)) {
      // split the name from its dot extension
      MatchResult m2 = perl5Util.getMatch();
      prefix = m2.group(1);
      postfix = m2.group(2);
    } else {
      prefix = node.mName;
    }

    while (prefix.length() < 3) prefix += "_";

    // createTempFile rejects prefixes shorter than three characters, hence the padding above: "a"
    // becomes "a__".
    File temp = null;
    OutputStream out = null;
    InputStream bufferstream = null;
    try {
      // The file is created in the default temp directory and handed to the caller through
      // mOutFile. It is not deleted here.
      temp = File.createTempFile(prefix, postfix);
      out = new BufferedOutputStream(new FileOutputStream(temp));
      bufferstream = new BufferedInputStream(in);

      // read and write
      int c;
      while ((c = bufferstream.read()) != -1) {
        out.write(c);
      }
    } catch (IOException exception) {
      // If createTempFile itself failed there is no file yet, so the message names the prefix
      // instead.
      String message =
          "Problem writing temporary file " + (temp != null ? temp.getName() : prefix);
      throw new DataStoreException(message, exception);
    } finally {
      // we are done
      try {
        // Closing out flushes its buffer, and closing bufferstream also closes the entry stream
        // in. Close failures are ignored.
        if (out != null) {
          out.close();
        }
        if (bufferstream != null) {
          bufferstream.close();
        }
      } catch (IOException ignore) { }
    }

    // Set only after a complete copy; on any exception mOutFile is left as it was.
    event.mOutFile = temp;
  }

  /**
   * doEvent
   */
  public void doEvent(IterateNouns event) {
    // Folders are listed this way only when running from main.
    if (!mStandalone) {
      return;
    }

    // The MailFolder class is looked up once, cached, and compared by identity with the requested
    // noun type.
    if ((mailFolderClass != null
        ? mailFolderClass
        : ((mailFolderClass =
                    classForName("com.obnetia.sixdegrees.nouns.MailFolder"))))
            == event.getNounType()) {
      Vector temp = new Vector();
      enumerateChildFolders(mFileMap.mRoot, temp);

      event.mOutNounList.addAll(temp);
    }
  }

  /**
   * doEvent
   */
  public void doEvent(TrollEvent event) throws SixDegreesException{
    troll();
  }

  /**
   * enumerateChildFolders
   */
  private void enumerateChildFolders(MapNode node, Vector folders) {
    // Depth-first and pre-order: each folder comes before its subfolders. Non-folder nodes are
    // neither collected nor descended into.
    Enumeration children = node.mChildren.elements();
    while (children.hasMoreElements()) {
      MapNode child = (MapNode) children.nextElement();

      // collect folders recursively
      if (child.mIsFolder) {
        // A new folder object is built on every walk, so separate walks never share instances.
        folders.addElement(new ZipFileMailFolder(mProfile, child));
        enumerateChildFolders(child, folders);
      }
    }
  }

  private void enumerateFolders() {
    Vector folders = new Vector();
    enumerateChildFolders(mFileMap.mRoot, folders);

    Enumeration list = folders.elements();
    while(list.hasMoreElements()) {
      report((MailFolder)list.nextElement());
    }
  }

  /**
   * enumerateMessages
   */
  private void enumerateMessages(MailFolder folder) {
    // Get the node in the map for this folder
    MapNode node = mFileMap.getNode(folder.getPath());

    Enumeration list = node.mChildren.elements();
    while (list.hasMoreElements()) {
      MapNode child = (MapNode) list.nextElement();

      ZipFileMailMessage msg;
      try {
        // We only look at filenames ending with .message
        if (!child.mIsFolder && child.mName.endsWith(".message")) {
          msg = new ZipFileMailMessage(mProfile, mZipFile, child);
          // Every message gets the same fixed container ID.
          msg.setContainerID("MsgStore://Test_Container_ID");
          report(msg);
        }
      } catch (IOException e) {
        // An unreadable entry is logged and skipped; the remaining entries are still reported.
        mLog.error("Cannot create email message", e);
      }
    }
  }

  /**
   * forward
   */
  public void forward(MailMessage message) throws SixDegreesException {
    return;
  }

  /**
   * getFullNoun
   */
  public void getFullNoun(BaseNoun noun) throws SixDegreesException {
    return;
  }

  /**
   * getPriority
   */
  public int getPriority(Class eventClass) {
    return 0;
  }

  /**
   * getProperty
   */
  public Object getProperty(String name) throws SixDegreesException {
    // "TrollComplete" is the only property; any other name gives null. A null name throws
    // NullPointerException.
    if (name.equals("TrollComplete")) {
      return new Boolean(trollComplete);
    }
    return null;
  }

  /**
   * hasTrolled
   */
  public boolean hasTrolled() throws SixDegreesException {
    return trollComplete;
  }

  /**
   * main
   */
  public static void main(String[] args) {
    LogConfiguration.configure();
    
    // Must be set before events arrive, or the IterateNouns handler ignores them.
    mStandalone = true;
    if (args.length == 0) {
      System.out.println("Please supply a filename to open");
      return;
    }
    String filename = args[0];


    ZipFileTroller troller = null;
    try {
      troller = new ZipFileTroller(filename);
    } catch (IOException exception) {
      System.out.println("IO Exception reading Zip file");
      System.out.println(exception.toString());
      System.exit(-1);
    }

    // A datastore that fails to start is only logged, and the troll still runs.
    mEventManager.addEventListener(troller);
    try {
      // store what is trolled, as FFServlet's datastore does
      mEventManager.addEventListener(new com.obnetia.sixdegrees.datastore.DataStore());
      mEventManager.addEventListener(com.obnetia.sixdegrees.datastore.JDBCStorageManager.getJDBCMgrSingleton());
    } catch (SixDegreesException exception) {
      exception.logException("Cannot start the datastore");
    }
    NounDumperPlugin dumper = new NounDumperPlugin();
    mEventManager.addEventListener(dumper);
      
    long startTime = System.currentTimeMillis();
    // Have the event manager Troll everything
    try {
      // The timing covers the whole dispatch of the troll event, including the work of every
      // listener.
      mEventManager.fireEvent(new TrollEvent(troller));
    } catch (EventException ee) {
      ee.logException("Error trolling!");
    }
    long endTime = System.currentTimeMillis();
    mLog.info("Time to troll everything: " + (endTime - startTime) + "ms.");
    try {
      // close the database, as DataStoreTest does at its end
      mEventManager.fireEvent(new com.obnetia.event.ShutdownDBEvent(troller));
    } catch (EventException ee) {
      ee.logException("Error shutting down the database");
    }
  }

  /**
   * move
   */
  public void move(BaseNoun noun, String newfolderID)
      throws SixDegreesException {
    return;
  }

  /**
   * open
   */
  public void open(BaseNoun noun) throws SixDegreesException {
    return;
  }

  /**
   * reply
   */
  public void reply(MailMessage message) throws SixDegreesException {
    return;
  }

  private void report(MailFolder folder) {
    AddEvent folderEvent = new AddEvent(this, folder, false);
    try {
      mEventManager.fireEvent(folderEvent);
    } catch (EventException ee) {
      // Both failures are logged and swallowed, so one rejected folder does not stop the rest.
      mLog.info(" CANNOT ADD MAIL FOLDER - DATABASE PROBABLY NOT UP YET !!! ");
    } catch (SixDegreesException sde) {
      mLog.info(" CANNOT ADD MAIL FOLDER - DATABASE PROBABLY NOT UP YET !!! ");
    }
  }

  /**
   * report
   */
  private void report(ZipFileMailMessage message) {
    AddMailMessage messageEvent =
        new AddMailMessage(this, message, message.mSender,
            message.mRecipients, message.mAttachments, false);
    try {
      mEventManager.fireEvent(messageEvent);
    } catch (EventException ee) {
      ee.logException("Err adding message");
    }
  }

  /**
   * sync
   */
  public void sync(Date time) throws SixDegreesException {
    return;
  }

  /**
   * toFile
   */
  public File toFile(BaseNoun noun) throws SixDegreesException {
    return null;
  }

  /**
   * troll
   */
  public void troll() throws SixDegreesException {
    // Stays false while a run is in progress, and stays false if the run ends with an unchecked
    // exception.
    trollComplete = false;

    // Every folder is reported before any message is.
    enumerateFolders();

    Vector folders = new Vector();
    // The tree is walked a second time to get the folder list for message enumeration.
    enumerateChildFolders(mFileMap.mRoot, folders);

    Enumeration list = folders.elements();
    while (list.hasMoreElements()) {
      enumerateMessages((MailFolder) list.nextElement());
    }

    trollComplete = true;
  }
}
