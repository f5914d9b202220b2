package com.obnetia.xmlrpc.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.TrollEvent;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.datastore.test.DataStoreTest;
import com.obnetia.sixdegrees.localbrain.SignalThrower;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.xmlrpc.LocalBrainRPCInterface;
import com.obnetia.xmlrpc.XMLRPCAddEvent;
import com.obnetia.xmlrpc.XMLRPCAddListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcServer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs xmlrpc requests through an in-memory xmlrpc server and compares the
 * responses against expected xml documents.
 */
public class XMLRPCTest extends TestCase {
	/** Logging category */
	static Category mLog = Category.getInstance("test");

	/** The datastore set up for the test */
	private DataStoreTest mDataStoreTest;

	/** The event manager used to fire events and register listeners */
	private EventManager mEventManager;

	/** This will add the local brain xmlrpc interface to the xml-rpc code */
	private XMLRPCAddListener mXMLRPCListener;

	/** The in-memory xmlrpc server that the requests are executed on */
	private XmlRpcServer mXmlRpcMgr;

	/** A constant string containing the test file name */
	private static final String mTestFileName = "FileLegendData.xml";

	/** A constant string for setActiveNoun call */
	private static final String mSendSetActiveNoun = "<?xml version=\"1.0\" encoding=\"" +
		"UTF-8\"?><methodCall><methodName>LocalBrainRPCInterface.setActiveNoun</methodName>" +
		"<params><param><value><struct><member><name>Type</name><value><string>com.creo.six" +
		"degrees.nouns.FileInstance</string></value></member><member><name>Name</name><valu" +
		"e><string>FileLegendData.xml</string></value></member></struct></value></param></p" +
		"arams></methodCall>";

	/** The xml response for the setActiveNoun call */
	private static final String mResponseSetActiveNoun = "<?xml version=\"1.0\" " +
		"encoding=\"UTF-8\"?><methodResponse><params><param><value><struct>" +
		"<member><name>success</name><value><struct><member><name>Name</name><value>" +
		"FileLegendData.xml</value></member><member><name>Type</name><value>com.obnetia." +
		"sixdegrees.nouns.FileInstance</value></member></struct></value></member></struct>" +
		"</value></param></params></methodResponse>";

	/** A constant string for the call to get full legend data */
	private static final String mSendGetFullLegendData = "<?xml version=\"1.0\" encodi" +
		"ng=\"UTF-8\"?><methodCall><methodName>LocalBrainRPCInterface.getFullLegendData" +
		"</methodName><params/></methodCall>";

	/** The xml response for the call to get full legend data */
	private static final String mResponseGetFullLegendData =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>" +
		"<value><struct><member><name>success</name><value><struct>" +
		"<member><name>PeopleSignalBar</name><value><double>0.9260226959149727</double>" +
		"</value></member><member><name>HasMoreData</name><value></value></member>" +
		"<member><name>Files</name><value><array><data><value><struct><member><name>" +
		"Type</name><value>com.obnetia.sixdegrees.nouns.FileInstance;com.obnetia.sixdegrees." +
		"nouns.BaseNoun</value></member><member><name>CreationDate</name><value>" +
		"<dateTime.iso8601>20010522T14:43:30</dateTime.iso8601></value></member>" +
		"<member><name>Path</name><value>/Mailbox - Alex Morgan/Sent Items/" +
		"FileLegendData.xml</value></member>" +
		"<member><name>HowRelated.tmp</name><value>Active File</value></member>" +
		"<member><name>Name</name><value>FileLegendData.xml</value></member>" +
		"<member><name>URL</name><value>zip:d:\\dev\\build/tomcat/data/test/" +
		"20010522 Mailbox.zip?path=/Mailbox - Alex Morgan/Sent Items/" +
		"FileLegendData.xml</value></member><member><name>LastModified</name>" +
		"<value><dateTime.iso8601>20010522T14:43:30</dateTime.iso8601></value>" +
		"</member></struct></value></data></array></value></member>" +
		"<member><name>People</name><value><array><data><value><struct>" +
		"<member><name>URL</name><value>/o=EXAMPLEORG/ou=Canada/cn=POP Users/cn=AMorgan" +
		"</value></member><member><name>Name</name><value>Alex Morgan</value>" +
		"</member><member><name>Type</name><value>" +
		"com.obnetia.sixdegrees.nouns.Person;com.obnetia.sixdegrees.nouns.BaseNoun</value>" +
		"</member><member><name>EmailAddress</name>" +
		"<value>/o=EXAMPLEORG/ou=Canada/cn=POP Users/cn=AMorgan</value>" +
		"</member></struct></value><value><struct><member><name>URL</name>" +
		"<value>EX:/o=EXAMPLEORG/ou=Canada/cn=Recipients/cn=SRivera</value>" +
		"</member><member><name>Name</name><value>Sam Rivera</value>" +
		"</member><member><name>Type</name><value>" +
		"com.obnetia.sixdegrees.nouns.Person;com.obnetia.sixdegrees.nouns.BaseNoun</value>" +
		"</member><member><name>EmailAddress</name><value>" +
		"EX:/o=EXAMPLEORG/ou=Canada/cn=Recipients/cn=SRivera</value></member>" +
		"</struct></value></data></array></value></member>" +
		"<member><name>MessageSignalBar</name><value><double>0.1062990001986518" +
		"</double></value></member><member><name>Messages</name><value><array>" +
		"<data><value><struct><member><name>Type</name><value>com.obnetia.sixdegrees." +
		"nouns.MailMessage;com.obnetia.sixdegrees.nouns.Message;com.obnetia.sixdegrees." +
		"nouns.BaseNoun</value></member><member><name>Topic</name><value>File Legend " +
		"Data</value></member><member><name>Name</name><value>File Legend Data</value>" +
		"</member><member><name>Date</name><value><dateTime.iso8601>20010313T14:40:16" +
		"</dateTime.iso8601></value></member><member><name>URL</name><value>" +
		"/Mailbox - Alex Morgan/Sent Items/17.message</value></member>" +
		"<member><name>BodyText</name><value>Here's an XML mockup of some data for the" +
		" file legend. Let me know what you think.\n\n\n\n \n" +
		"\n-A\n</value></member></struct></value></data></array></value></member>" +
		"<member><name>ActiveNoun</name><value><struct><member><name>Name</name><value>" +
		"FileLegendData.xml</value></member><member><name>Type</name><value>" +
		"com.obnetia.sixdegrees.nouns.FileInstance;com.obnetia.sixdegrees.nouns.BaseNoun" +
		"</value></member></struct></value></member>" +
		"<member><name>FileSignalBar</name><value>" +
		"<double>0.19822482450270495</double></value></member></struct></value></member>" +
		"</struct></value></param></params></methodResponse>";

	/** The send data for the call to set the active noun of ascii */
	private static final String mSendSetActiveNounAscii =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>" +
		"LocalBrainRPCInterface.setActiveNoun</methodName><params><param><value>" +
		"<struct><member><name>Type</name><value><string>" +
		"com.obnetia.sixdegrees.nouns.MailMessage</string></value></member>" +
		"<member><name>Name</name><value><string>" +
		"Test Extended Ascii</string></value></member>" +
		"</struct></value></param></params></methodCall>";

	/** The response to the set active noun for ascii */
	private static final String mResponseSetActiveNounAscii =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>" +
		"<value><struct><member><name>success</name><value>" +
		"<struct><member><name>Name</name><value>Test Extended Ascii</value></member>" +
		"<member><name>Type</name><value>com.obnetia.sixdegrees.nouns.MailMessage" +
		"</value></member></struct></value></member>" +
		"</struct></value></param></params></methodResponse>";

	/** The xml response for the call to get full legend data ascii */
	private static final String mResponseGetFullLegendDataAscii =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>" +
		"<value><struct><member><name>success</name><value><struct>" +
		"<member><name>PeopleSignalBar</name><value><double>0.2</double>" +
		"</value></member><member><name>Files</name><value><array><data>" +
		"</data></array></value></member>" +
		"<member><name>People</name><value><array><data><value><struct>" +
		"<member><name>URL</name><value>SMTP:amorgan@mail.example</value>" +
		"</member><member><name>Name</name><value>Alex Morgan</value>" +
		"</member><member><name>Type</name><value>" +
		"com.obnetia.sixdegrees.nouns.Person;com.obnetia.sixdegrees.nouns.BaseNoun</value>" +
		"</member><member><name>EmailAddress</name>" +
		"<value>SMTP:amorgan@mail.example</value>" +
		"</member></struct></value><value><struct><member><name>URL</name>" +
		"<value>SMTP:jlee@mail.example</value>" +
		"</member><member><name>Name</name><value>Jordan Lee</value>" +
		"</member><member><name>Type</name><value>" +
		"com.obnetia.sixdegrees.nouns.Person;com.obnetia.sixdegrees.nouns.BaseNoun</value>" +
		"</member><member><name>EmailAddress</name><value>" +
		"SMTP:jlee@mail.example</value></member>" +
		"</struct></value></data></array></value></member>" +
		"<member><name>MessageSignalBar</name><value><double>0.1</double>" +
		"</value></member><member><name>Messages</name><value><array>" +
		"<data><value><struct><member><name>BeenRead</name><value><boolean>0</boolean>" +
		"</value></member><member><name>URL</name><value>/Mailbox - Alex Morgan/" +
		"Inbox/779.message</value></member>" +
		"<member><name>Name</name><value>Test Extended Ascii</value></member>" +
		"<member><name>Date</name><value><dateTime.iso8601>20010401T01:52:31" +
		"</dateTime.iso8601></value></member>" +
		"<member><name>Type</name><value>" +
		"com.obnetia.sixdegrees.nouns.MailMessage;com.obnetia.sixdegrees.nouns.Message;" +
		"com.obnetia.sixdegrees.nouns.BaseNoun</value></member>" +
		"<member><name>BodyText</name><value>abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNO" +
		"PQRSTUVWXYZ\u20ac\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u017d\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u017e\u0178\u00a0\u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac\u00ad\u00ae\u00af\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff</value>" +
		"</member><member><name>Topic</name><value>Test Extended Ascii</value>" +
		"</member></struct></value></data></array></value></member>" +
		"<member><name>ActiveNoun</name><value>" +
		"<struct><member><name>Name</name><value>Test Extended Ascii</value></member>" +
		"<member><name>BeenRead</name><value><boolean>0</boolean></value></member>" +
		"<member><name>Type</name><value>com.obnetia.sixdegrees.nouns.MailMessage;" +
		"com.obnetia.sixdegrees.nouns.Message;com.obnetia.sixdegrees.nouns.BaseNoun</value>" +
		"</member></struct></value></member>" +
		"<member><name>FileSignalBar</name><value><double>0.0</double>" +
		"</value></member></struct></value></member></struct>" +
		"</value></param></params></methodResponse>";

	/** The send data for registering a signal catcher */
	private static final String mSendRegisterSignalCatcher =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>" +
		"LocalBrainRPCInterface.registerSignalCatcher</methodName><params><param>" +
		"<value><string>SomeStrangeNameThatWillAlwaysFailForThisXMLRPCTest</string>" +
		"</value></param><param><value><struct><member><name>Type</name><value>" +
		"<string>BlahBlah</string></value></member><member><name>Name</name><value>" +
		"<string>BlahBlahAgain</string></value></member></struct></value>" +
		"</param></params></methodCall>";

	/** The response data for the register signal catcher failure */
	private static final String mResponseRegisterSignalCatcher =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params>" +
		"<param><value><struct><member><name>fault</name><value><struct>" +
		"<member><name>package</name><value>com.creo</value></member>" +
		"<member><name>severity</name><value><int>3</int></value></member>" +
		"<member><name>parameter_list</name><value><struct><member><name>" +
		"stack_trace</name><value>com.obnetia.xmlrpc.LocalBrainRPCInterfaceException:" +
		" SomeStrangeNameThatWillAlwaysFailForThisXMLRPCTest\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.registerSignalCatcher" +
		"(LocalBrainRPCInterface.java:175)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.execute" +
		"(LocalBrainRPCInterface.java:2844)\n" +
		"\tat helma.xmlrpc.XmlRpcServer$Worker.execute(XmlRpcServer.java:137)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:67)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:58)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.callXMLRPCServer" +
		"(XMLRPCTest.java:470)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.testXMLRPC(XMLRPCTest.java:436)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat junit.framework.TestCase.runTest(TestCase.java:156)\n" +
		"\tat junit.framework.TestCase.runBare(TestCase.java:130)\n" +
		"\tat junit.framework.TestResult$1.protect(TestResult.java:106)\n" +
		"\tat junit.framework.TestResult.runProtected(TestResult.java:124)\n" +
		"\tat junit.framework.TestResult.run(TestResult.java:109)\n" +
		"\tat junit.framework.TestCase.run(TestCase.java:121)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.textui.TestRunner.doRun(TestRunner.java:74)\n" +
		"\tat junit.textui.TestRunner.run(TestRunner.java:201)\n" +
		"\tat com.obnetia.xmlrpc.AllTests.main(AllTests.java:31)\n" +
		"</value></member></struct></value></member>" +
		"<member><name>previous_error</name><value><struct>" +
		"<member><name>package</name><value>com.creo</value></member>" +
		"<member><name>severity</name><value><int>3</int></value></member>" +
		"<member><name>parameter_list</name><value><struct>" +
		"<member><name>stack_trace</name><value>com.obnetia.sixdegrees.localbrain." +
		"LocalBrainInterfaceException: SomeStrangeNameThatWillAlwaysFailForThis" +
		"XMLRPCTest\n" +
		"\tat com.obnetia.sixdegrees.localbrain.LocalBrainInterface" +
		".registerSignalCatcher(LocalBrainInterface.java:239)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.registerSignalCatcher" +
		"(LocalBrainRPCInterface.java:173)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.execute" +
		"(LocalBrainRPCInterface.java:2844)\n" +
		"\tat helma.xmlrpc.XmlRpcServer$Worker.execute(XmlRpcServer.java:137)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:67)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:58)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.callXMLRPCServer" +
		"(XMLRPCTest.java:470)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.testXMLRPC(XMLRPCTest.java:436)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat junit.framework.TestCase.runTest(TestCase.java:156)\n" +
		"\tat junit.framework.TestCase.runBare(TestCase.java:130)\n" +
		"\tat junit.framework.TestResult$1.protect(TestResult.java:106)\n" +
		"\tat junit.framework.TestResult.runProtected(TestResult.java:124)\n" +
		"\tat junit.framework.TestResult.run(TestResult.java:109)\n" +
		"\tat junit.framework.TestCase.run(TestCase.java:121)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.textui.TestRunner.doRun(TestRunner.java:74)\n" +
		"\tat junit.textui.TestRunner.run(TestRunner.java:201)\n" +
		"\tat com.obnetia.xmlrpc.AllTests.main(AllTests.java:31)\n" +
		"</value></member></struct></value></member>" +
		"<member><name>previous_error</name><value><struct>" +
		"<member><name>package</name><value>java.lang</value></member>" +
		"<member><name>severity</name><value><int>3</int></value></member>" +
		"<member><name>parameter_list</name><value><struct>" +
		"<member><name>stack_trace</name><value>java.lang.ClassNotFoundExcept" +
		"ion: SomeStrangeNameThatWillAlwaysFailForThisXMLRPCTest\n" +
		"\tat java.net.URLClassLoader$1.run(Unknown Source)\n" +
		"\tat java.security.AccessController.doPrivileged(Native Method)\n" +
		"\tat java.net.URLClassLoader.findClass(Unknown Source)\n" +
		"\tat java.lang.ClassLoader.loadClass(Unknown Source)\n" +
		"\tat sun.misc.Launcher$AppClassLoader.loadClass(Unknown Source)\n" +
		"\tat java.lang.ClassLoader.loadClass(Unknown Source)\n" +
		"\tat java.lang.ClassLoader.loadClassInternal(Unknown Source)\n" +
		"\tat java.lang.Class.forName0(Native Method)\n" +
		"\tat java.lang.Class.forName(Unknown Source)\n" +
		"\tat com.obnetia.sixdegrees.localbrain.LocalBrainInterface" +
		".registerSignalCatcher(LocalBrainInterface.java:219)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.registerSignalCatcher" +
		"(LocalBrainRPCInterface.java:173)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.execute" +
		"(LocalBrainRPCInterface.java:2844)\n" +
		"\tat helma.xmlrpc.XmlRpcServer$Worker.execute(XmlRpcServer.java:137)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:67)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:58)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.callXMLRPCServer" +
		"(XMLRPCTest.java:470)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.testXMLRPC(XMLRPCTest.java:436)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat junit.framework.TestCase.runTest(TestCase.java:156)\n" +
		"\tat junit.framework.TestCase.runBare(TestCase.java:130)\n" +
		"\tat junit.framework.TestResult$1.protect(TestResult.java:106)\n" +
		"\tat junit.framework.TestResult.runProtected(TestResult.java:124)\n" +
		"\tat junit.framework.TestResult.run(TestResult.java:109)\n" +
		"\tat junit.framework.TestCase.run(TestCase.java:121)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.textui.TestRunner.doRun(TestRunner.java:74)\n" +
		"\tat junit.textui.TestRunner.run(TestRunner.java:201)\n" +
		"\tat com.obnetia.xmlrpc.AllTests.main(AllTests.java:31)\n" +
		"</value></member></struct></value></member>" +
		"<member><name>default_string</name><value>SomeStrangeNameThatWillAlwaysFail" +
		"ForThisXMLRPCTest</value></member>" +
		"<member><name>id</name><value>ClassNotFoundException</value></member>" +
		"</struct></value></member>" +
		"<member><name>default_string</name><value>SomeStrangeNameThatWillAlwaysFail" +
		"ForThisXMLRPCTest</value></member>" +
		"<member><name>id</name><value>Generic SixDegreesException</value></member>" +
		"</struct></value></member>" +
		"<member><name>default_string</name><value>SomeStrangeNameThatWillAlwaysFail" +
		"ForThisXMLRPCTest\n" +
		"Source Exception: java.lang.ClassNotFoundExceptionSomeStrangeNameThatWill" +
		"AlwaysFailForThisXMLRPCTest</value></member>" +
		"<member><name>id</name><value>Generic SixDegreesException</value></member>" +
		"</struct></value></member>" +
		"</struct></value></param></params></methodResponse>";

	/** The expected response data for the register signal catcher failure */
	private static final String mNewResponseRegisterSignalCatcher =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params>" +
		"<param><value><struct><member><name>fault</name><value><struct>" +
		"<member><name>package</name><value>com.creo</value></member>" +
		"<member><name>severity</name><value><int>3</int></value></member>" +
		"<member><name>parameter_list</name><value><struct><member><name>" +
		"stack_trace</name><value>com.obnetia.xmlrpc.LocalBrainRPCInterfaceException:" +
		" Could not load a class registering a signal catcher\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.registerSignalCatcher" +
		"(LocalBrainRPCInterface.java:175)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.execute" +
		"(LocalBrainRPCInterface.java:2847)\n" +
		"\tat helma.xmlrpc.XmlRpcServer$Worker.execute(XmlRpcServer.java:137)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:67)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:58)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.callXMLRPCServer" +
		"(XMLRPCTest.java:555)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.testXMLRPC(XMLRPCTest.java:521)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat junit.framework.TestCase.runTest(TestCase.java:156)\n" +
		"\tat junit.framework.TestCase.runBare(TestCase.java:130)\n" +
		"\tat junit.framework.TestResult$1.protect(TestResult.java:106)\n" +
		"\tat junit.framework.TestResult.runProtected(TestResult.java:124)\n" +
		"\tat junit.framework.TestResult.run(TestResult.java:109)\n" +
		"\tat junit.framework.TestCase.run(TestCase.java:121)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.textui.TestRunner.doRun(TestRunner.java:74)\n" +
		"\tat junit.textui.TestRunner.run(TestRunner.java:201)\n" +
		"\tat com.obnetia.xmlrpc.AllTests.main(AllTests.java:31)\n" +
		"</value></member></struct></value></member>" +
		"<member><name>previous_error</name><value><struct>" +
		"<member><name>package</name><value>com.obnetia.portico</value></member>" +
		"<member><name>severity</name><value><int>3</int></value></member>" +
		"<member><name>parameter_list</name><value><struct>" +
		"<member><name>stack_trace</name><value>com.obnetia.sixdegrees.localbrain." +
		"LocalBrainInterfaceException: Could not load a class registering a signal" +
		" catcher\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.registerSignalCatcher" +
		"(LocalBrainRPCInterface.java:173)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.execute(LocalBrainRPCInterface." +
		"java:2847)\n" +
		"\tat helma.xmlrpc.XmlRpcServer$Worker.execute(XmlRpcServer.java:137)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:67)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:58)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.callXMLRPCServer" +
		"(XMLRPCTest.java:555)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.testXMLRPC(XMLRPCTest.java:521)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat junit.framework.TestCase.runTest(TestCase.java:156)\n" +
		"\tat junit.framework.TestCase.runBare(TestCase.java:130)\n" +
		"\tat junit.framework.TestResult$1.protect(TestResult.java:106)\n" +
		"\tat junit.framework.TestResult.runProtected(TestResult.java:124)\n" +
		"\tat junit.framework.TestResult.run(TestResult.java:109)\n" +
		"\tat junit.framework.TestCase.run(TestCase.java:121)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.textui.TestRunner.doRun(TestRunner.java:74)\n" +
		"\tat junit.textui.TestRunner.run(TestRunner.java:201)\n" +
		"\tat com.obnetia.xmlrpc.AllTests.main(AllTests.java:31)\n" +
		"</value></member></struct></value></member>" +
		"<member><name>previous_error</name><value><struct>" +
		"<member><name>package</name><value>java.lang</value></member>" +
		"<member><name>severity</name><value><int>3</int></value></member>" +
		"<member><name>parameter_list</name><value><struct>" +
		"<member><name>stack_trace</name><value>java.lang.ClassNotFoundExcept" +
		"ion: SomeStrangeNameThatWillAlwaysFailForThisXMLRPCTest\n" +
		"\tat java.net.URLClassLoader$1.run(Unknown Source)\n" +
		"\tat java.security.AccessController.doPrivileged(Native Method)\n" +
		"\tat java.net.URLClassLoader.findClass(Unknown Source)\n" +
		"\tat java.lang.ClassLoader.loadClass(Unknown Source)\n" +
		"\tat sun.misc.Launcher$AppClassLoader.loadClass(Unknown Source)\n" +
		"\tat java.lang.ClassLoader.loadClass(Unknown Source)\n" +
		"\tat java.lang.ClassLoader.loadClassInternal(Unknown Source)\n" +
		"\tat java.lang.Class.forName0(Native Method)\n" +
		"\tat java.lang.Class.forName(Unknown Source)\n" +
		"\tat com.obnetia.sixdegrees.localbrain.LocalBrainInterface" +
		".registerSignalCatcher(LocalBrainInterface.java:236)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.registerSignalCatcher" +
		"(LocalBrainRPCInterface.java:173)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat com.obnetia.xmlrpc.LocalBrainRPCInterface.execute" +
		"(LocalBrainRPCInterface.java:2847)\n" +
		"\tat helma.xmlrpc.XmlRpcServer$Worker.execute(XmlRpcServer.java:137)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:67)\n" +
		"\tat helma.xmlrpc.XmlRpcServer.execute(XmlRpcServer.java:58)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.callXMLRPCServer" +
		"(XMLRPCTest.java:555)\n" +
		"\tat com.obnetia.xmlrpc.test.XMLRPCTest.testXMLRPC(XMLRPCTest.java:521)\n" +
		"\tat java.lang.reflect.Method.invoke(Native Method)\n" +
		"\tat junit.framework.TestCase.runTest(TestCase.java:156)\n" +
		"\tat junit.framework.TestCase.runBare(TestCase.java:130)\n" +
		"\tat junit.framework.TestResult$1.protect(TestResult.java:106)\n" +
		"\tat junit.framework.TestResult.runProtected(TestResult.java:124)\n" +
		"\tat junit.framework.TestResult.run(TestResult.java:109)\n" +
		"\tat junit.framework.TestCase.run(TestCase.java:121)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.framework.TestSuite.runTest(TestSuite.java:160)\n" +
		"\tat junit.framework.TestSuite.run(TestSuite.java:155)\n" +
		"\tat junit.textui.TestRunner.doRun(TestRunner.java:74)\n" +
		"\tat junit.textui.TestRunner.run(TestRunner.java:201)\n" +
		"\tat com.obnetia.xmlrpc.AllTests.main(AllTests.java:31)\n" +
		"</value></member></struct></value></member>" +
		"<member><name>default_string</name><value>SomeStrangeNameThatWillAlwaysFail" +
		"ForThisXMLRPCTest</value></member>" +
		"<member><name>id</name><value>ClassNotFoundException</value></member>" +
		"</struct></value></member>" +
		"<member><name>default_string</name><value>Could not load a class registering a signal catcher</value></member>" +
		"<member><name>id</name><value>classNotFound</value></member>" +
		"</struct></value></member>" +
		"<member><name>default_string</name><value>Could not load a class registering a signal" +
		" catcher</value></member>" +
		"<member><name>id</name><value>Generic SixDegreesException</value></member>" +
		"</struct></value></member>" +
		"</struct></value></param></params></methodResponse>";

	/** The send data for getting a persistent agent property.  This assumes
		that the object identified by agentURL does not have an agent.
	*/
	private static final String mSendGetPersistentAgentProperty =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<methodCall>" +
		"<methodName>LocalBrainRPCInterface.getPersistentAgentProperty" +
		"</methodName>" +
		"<params>" +
			"<param><value><string>" 
			+ URLGenerator.generateAgentURL("SomeStrangeAgentURLThatWillAlwaysFailForThisXMLRPCTest") +
			"</string></value></param>" +
			"<param><value><string>SomeStrangePropertyNameThatWillAlwaysFailForThisXMLRPCTest</string></value></param>" +
		"</params>" +
		"</methodCall>";

	/** The response data for getting a persistent agent property.  This 
		assumes that the object identified by agentURL does not have an agent.
	*/
	private static final String mResponseGetPersistentAgentProperty =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
		"<methodResponse>" + 
			"<params>" + 
				"<param>" +
					"<value><struct><member><name>success</name>" +
					"<value><array><data>" +
					"</data></array></value>" +
					"</member></struct></value>" +
				"</param>" + 
			"</params>" + 
		"</methodResponse>";

	/** The send data for getting the date property of a noun */
	private static final String mSendGetNounPropertyDate =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<methodCall>" +
		"<methodName>LocalBrainRPCInterface.getNounProperty</methodName>" +
		"<params>" + 
			"<param>" + 
				"<value>" + 
					"<struct>" + 
						"<member>" + 
							"<name>Type</name>" +
							"<value><string>com.obnetia.sixdegrees.nouns.MailMessage</string></value>" +
						"</member>" + 
						"<member>" + 
							"<name>URL</name>" +
							"<value><string>/Mailbox - Alex Morgan/Inbox/1.message</string></value>" +
						"</member>" +
					"</struct>" +
				"</value>" +
			"</param>" + 
			"<param>" + 
				"<value><string>Date</string></value>" +
			"</param>" + 
		"</params>" +
		"</methodCall>";

	/** The response data for getting the date property */
	private static final String mResponseGetNounPropertyDate =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
		"<methodResponse>" + 
			"<params>" + 
				"<param>" +
					"<value><struct>" +
						"<member>" +
							"<name>success</name>" +
							"<value><dateTime.iso8601>20001218T18:22:36</dateTime.iso8601></value>" +
						"</member>" + 
					"</struct></value>" +
				"</param>" + 
			"</params>" + 
		"</methodResponse>";

	/** The send data for getting the subject property of a noun */
	private static final String mSendGetNounPropertySubject =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<methodCall>" +
		"<methodName>LocalBrainRPCInterface.getNounProperty</methodName>" +
		"<params>" + 
			"<param>" + 
				"<value>" + 
					"<struct>" + 
						"<member>" + 
							"<name>Type</name>" +
							"<value><string>com.obnetia.sixdegrees.nouns.MailMessage</string></value>" +
						"</member>" + 
						"<member>" + 
							"<name>URL</name>" +
							"<value><string>/Mailbox - Alex Morgan/Inbox/1.message</string></value>" +
						"</member>" +
					"</struct>" +
				"</value>" +
			"</param>" + 
			"<param>" + 
				"<value><string>Name</string></value>" +
			"</param>" + 
		"</params>" +
		"</methodCall>";
	
	/** The response data for getting the subject property */
	private static final String mResponseGetNounPropertySubject =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
		"<methodResponse>" + 
			"<params>" + 
				"<param>" +
					"<value><struct>" +
						"<member>" +
							"<name>success</name>" +
							"<value>What Do You Think About FreeflowPersonnel.xls</value>" +
						"</member>" + 
					"</struct></value>" +
				"</param>" + 
			"</params>" + 
		"</methodResponse>";

	/** The send data for getting the been read property of a noun */
	private static final String mSendGetNounPropertyBeenRead = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<methodCall>" +
		"<methodName>LocalBrainRPCInterface.getNounProperty</methodName>" +
		"<params>" + 
			"<param>" + 
				"<value>" + 
					"<struct>" + 
						"<member>" + 
							"<name>Type</name>" +
							"<value><string>com.obnetia.sixdegrees.nouns.MailMessage</string></value>" +
						"</member>" + 
						"<member>" + 
							"<name>URL</name>" +
							"<value><string>/Mailbox - Alex Morgan/Inbox/1.message</string></value>" +
						"</member>" +
					"</struct>" +
				"</value>" +
			"</param>" + 
			"<param>" + 
				"<value><string>BeenRead</string></value>" +
			"</param>" + 
		"</params>" +
		"</methodCall>";

	/** The response data for getting the been read property */
	private static final String mResponseGetNounPropertyBeenRead =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
		"<methodResponse>" + 
			"<params>" + 
				"<param>" +
					"<value><struct>" +
						"<member>" +
							"<name>success</name>" +
							"<value><boolean>0</boolean></value>" +
						"</member>" + 
					"</struct></value>" +
				"</param>" + 
			"</params>" + 
		"</methodResponse>";

	/** The send data for getting a long value back from the server */
	private static final String mSendGetNounPropertySize =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<methodCall>" +
		"<methodName>LocalBrainRPCInterface.getNounProperty</methodName>" +
		"<params>" + 
			"<param>" + 
				"<value>" + 
					"<struct>" + 
						"<member>" + 
							"<name>Type</name>" +
							"<value><string>com.obnetia.sixdegrees.nouns.MailMessage</string></value>" +
						"</member>" + 
						"<member>" + 
							"<name>URL</name>" +
							"<value><string>/Mailbox - Alex Morgan/Inbox/1.message</string></value>" +
						"</member>" +
					"</struct>" +
				"</value>" +
			"</param>" + 
			"<param>" + 
				"<value><string>Size</string></value>" +
			"</param>" + 
		"</params>" +
		"</methodCall>";

	/** The response data for a long value getting returned from the server */
	private static final String mResponseGetNounPropertySize =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
		"<methodResponse>" + 
			"<params>" + 
				"<param>" +
					"<value><struct>" +
						"<member>" +
							"<name>success</name>" +
							"<value><struct>" +
								"<member>" + 
									"<name>:long</name>" +
									"<value>913</value>" +
								"</member>" + 
							"</struct></value>" +
						"</member>" + 
					"</struct></value>" +
				"</param>" + 
			"</params>" + 
		"</methodResponse>";

	/** The send data for getting something that doesn't exist */
	private static final String mSendGetNounPropertyNotFound =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<methodCall>" +
		"<methodName>LocalBrainRPCInterface.getNounProperty</methodName>" +
		"<params>" + 
			"<param>" + 
				"<value>" + 
					"<struct>" + 
						"<member>" + 
							"<name>Type</name>" +
							"<value><string>com.obnetia.sixdegrees.nouns.MailMessage</string></value>" +
						"</member>" + 
						"<member>" + 
							"<name>URL</name>" +
							"<value><string>/Mailbox - Alex Morgan/Inbox/1.message</string></value>" +
						"</member>" +
					"</struct>" +
				"</value>" +
			"</param>" + 
			"<param>" + 
				"<value><string>Online</string></value>" +
			"</param>" + 
		"</params>" +
		"</methodCall>";

	/** The response data for a property not being found on the server */
	private static final String mResponseGetNounPropertyNotFound =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
		"<methodResponse>" + 
			"<params>" + 
				"<param>" +
					"<value><struct>" +
						"<member>" +
							"<name>success</name>" +
							"<value><array><data></data></array></value>" +
						"</member>" + 
					"</struct></value>" +
				"</param>" + 
			"</params>" + 
		"</methodResponse>";

	/**
	 * getNodeType() is used directly as the index. The entries must therefore stay in the order of
	 * the DOM node type constants, ELEMENT_NODE = 1 through NOTATION_NODE = 12. Index 0 matches no
	 * DOM type.
	 */
	static final String[] mTypeName = {
		"none",
		"Element",
		"Attr",
		"Text",
		"CDATA",
		"EntityRef",
		"Entity",
		"ProcInstr",
		"Comment",
		"Document",
		"DocType",
		"DocFragment",
		"Notation",
	};

	/** Cached class object for this test */
	static Class xmlRpcTestClass;

	/**
	 * Creates a new <code>XMLRPCTest</code> instance.
	 *
	 * @param name a <code>String</code> containing the name of the test.
	 */
	public XMLRPCTest(final String name) {
		// JUnit uses this name to pick the test method to run.
		super(name);

	}

	/** 
	 * Build an xml document with a validating document builder.
	 *
	 * @param testData the data to build the document from represented as a 
	 * string array of bytes, utf-8 expected 
	 * @param context a string identifying which document we're trying to build
	 *
	 * @return the constructed document or <code>null</code> if not possible
	 */
	private Document buildXMLDocument(byte[] testData, String context) {
		// Assert.fail throws, so every catch below ends the test; in practice a document is
		// returned or the test stops.
		Document testDocument = null;
		// Get an xml document builder factory
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// We'll want to be able to validate the xml against the dtd
		factory.setValidating(true);

		try {
			// Get a new document builder
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();

			// Build the document
			testDocument = documentBuilder.parse(new ByteArrayInputStream(
				testData));

		}
		catch (SAXException exception) {
			// If this is a parser exception then get it
			Throwable cause = exception;

			// Get the exception cause and log that out instead if it is not
			// null
			if (exception.getException() != null) {
				// A SAXException may wrap the exception that caused it; getException returns that
				// wrapped one, or null when there is none.
				cause = exception.getException();
			}

			// Make sure to print this stacktrace out
			cause.printStackTrace();

			// Callers pass a context that begins with a space, e.g. "failed to parse xml from
			// expected results for setActiveNoun".
			Assert.fail("failed to parse xml" + context);
		}
		catch (ParserConfigurationException exception) {
			// We have no parser
			exception.printStackTrace();

			Assert.fail("parser cannot be built for xml" + context);
		}
		catch (IOException exception) {
			// Some strange I/O exception
			exception.printStackTrace();

			Assert.fail("i/o error while parsing xml" + context);
		}

		return testDocument;
	}

	/**
	 * Call the xmlrpc server with a specific xml document.
	 *
	 * @param testData the xml data to call the server with
	 * @param expectedResult the result of the document indicated by the 
	 * testData xml document
	 * @param testName a <code>String</code> identifying the current test
	 * @param removeRandomnessCheck if the functions should remove values that
	 * are random before performing any comparison checks with eachother
	 *
	 * @exception UnsupportedEncodingException if utf-8 is not supported
	 */
	private void callXMLRPCServer(byte[] testData, byte[] expectedResult,
		 String testName, boolean removeRandomnessCheck)
		 throws UnsupportedEncodingException {
		// Build the expected result document
		Document expectedDoc =
			buildXMLDocument(expectedResult,
				" from expected results for " + testName);

		// Execute the request and build the result document
		byte[] resultData = mXmlRpcMgr.execute(new ByteArrayInputStream(testData));
		// The server's answer comes back as bytes in the encoding set through XmlRpc.setEncoding
		// in testXMLRPC, which is UTF-8 like the expected documents.
		Document resultsDoc =
			buildXMLDocument(resultData,
				" results from " + testName);

		// Remove from both docs places where values vary between runs, i.e.
		// file signal bar, people signal bar, message signal bar, urls and
		// stack traces
		if (removeRandomnessCheck == true) {
			// Both documents are normalised the same way before the comparison, so placeholders
			// meet placeholders. The nodes are changed in place. The tree dumps printed on failure
			// therefore show the replaced values, while the raw strings logged first show what was
			// actually sent and received.
			removeRandomDocumentValues(expectedDoc);
		}

		// Now check for randomness for the results
		if (removeRandomnessCheck == true) {
			removeRandomDocumentValues(resultsDoc);
		}

		// Create some place to contain any error messages
		StringBuffer failMsg = new StringBuffer();

		// If the comparison fails for any reason then fail this test
		// but make sure that we include an error message so if this happens
		// then we can readily figure out what failed
		if (compareNode(expectedDoc, resultsDoc, failMsg) == false) {
			// Print both strings out so that if there is failure
			// we can figure out what to fix
			mLog.error("expected value: " + new String(expectedResult, "UTF-8"));
			// These are decoded from the raw bytes, so values removed before the comparison are
			// still visible here.
			mLog.error("returned value: " + new String(resultData, "UTF-8"));

			// Build the strings by walking through the tree and then
			// print them out
			StringBuffer tmpExpResult = new StringBuffer();

			// The "\n" prefix starts each node on its own line, and each level down adds one space
			// of indent.
			printXMLTree(expectedDoc, "\n", tmpExpResult);

			// Print the strings out
			mLog.error("\n" + tmpExpResult);

			StringBuffer tmpResResult = new StringBuffer();

			printXMLTree(resultsDoc, "\n", tmpResResult);

			// Print the result as well
			mLog.error("\n" + tmpResResult);

			// Now print any errors out
			mLog.error(failMsg.toString());

			Assert.fail("results do not match expected values for " + testName);
		}
	}

	/**
	 * Convenience function that will translate class.forName().
	 *
	 * @param className a <code>String</code> containing the class name
	 *
	 * @return a class reference
	 *
	 * @exception NoClassDefFoundError if the class cannot be found
	 */
	static Class classForName(final String className) {
		// This turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
		// the method can be called inside the expression in suite().
		Class theClass = null;

		try {
			theClass = Class.forName(className);
		}
		catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}

		return theClass;
	}

	/**
	 * Compare two nodes in an xml tree
	 *
	 * @param node1 the first node
	 * @param node2 the second node
	 * @param failMsg a buffer to contain a failure message
	 *
	 * @return <code>true</code> if the comparison is valid, 
	 * <code>false</code> if this results in a failure.  Put values into the 
	 * argument failMsg in order to specify an error message.
	 */
	private boolean compareNode(Node node1, Node node2, StringBuffer failMsg) {
		// First of all make sure that these nodes are the same node type
		if (node1.getNodeType() != node2.getNodeType()) {
			// These early returns add nothing to failMsg; only value mismatches are reported in
			// detail.
			return false;
		}

		// Now make sure that these nodes are the same node name
		if (node1.getNodeName().equals(node2.getNodeName()) == false) {
			return false;
		}

		// The nodes are of the same type.  Next check the node's value, it 
		// may be null.
		String nodeValue1 = node1.getNodeValue();
		String nodeValue2 = node2.getNodeValue();

		// Fail if only one node value is not null or if the two strings 
		// aren't equal
		if (nodeValue1 != null && nodeValue2 != null) {
			// Fail if the two aren't equal
			if (nodeValue1.equals(nodeValue2) == false) {
				// The dump has one row per character and four hex columns: the UTF-16BE bytes of
				// the expected value, the UTF-16BE bytes of the result, then the decoded UTF-8
				// code point of each. Integer.toHexString sign-extends a byte and drops leading
				// zeros. For example, 'é' (U+00E9) shows as "0ffffffe9" in a UTF-16 column, from
				// bytes 00 and E9 printed back to back. In a UTF-8 column it shows as "e9",
				// decoded from C3 A9.
				failMsg.append("Value comparison failure:\n")
					.append(nodeValue1).append("\n")
					.append(nodeValue2)
					.append("\nUTF16 expected, UTF16 result, UTF8 expected, " +
						"UTF8 result:");

				// Try to create byte arrays out of this if we can and then 
				// print them all out
				try {
					// Get the bytes
					byte[] utf8Bytes1 = nodeValue1.getBytes("UTF-8");
					byte[] utf8Bytes2 = nodeValue2.getBytes("UTF-8");
					byte[] utf16Bytes1 = nodeValue1.getBytes("UTF-16BE");
					byte[] utf16Bytes2 = nodeValue2.getBytes("UTF-16BE");

					// Now print these out until they are all printed out
					int index1 = 0;
					int index2 = 0;
					int utf16Index1 = 0;
					int utf16Index2 = 0;
					byte[] tmpByteArray = new byte[4];

					// Just keep printing stuff out until there is no more left
					while (index1 < utf8Bytes1.length || 
						index2 < utf8Bytes2.length || utf16Index1 < utf16Bytes1.length
						|| utf16Index2 < utf16Bytes2.length) {
						// Append a line feed
						failMsg.append("\n");

						// Continue to append from the utf16 array
						if (utf16Index1 < utf16Bytes1.length) {
							failMsg.append(Integer.toHexString(utf16Bytes1[utf16Index1]));
						
							// Now the following byte.  Check validity and 
							// decode
							if (utf16Index1 + 1 < utf16Bytes1.length) {
								failMsg.append(Integer.toHexString(utf16Bytes1[utf16Index1 + 1]));
							}
							// Invalid character sequence
							else {
								failMsg.append("InvalidUTF16");
							}
						}
						// Otherwise print a space to separate the columns
						else {
							failMsg.append("   ");
						}

						// Add a space and then do the second array
						failMsg.append(" ");

						// Continue to append from the second utf16 array
						if (utf16Index2 < utf16Bytes2.length) {
							failMsg.append(Integer.toHexString(utf16Bytes2[utf16Index2]));
						
							// Now the following byte.  Check validity and 
							// decode
							if (utf16Index2 + 1 < utf16Bytes2.length) {
								failMsg.append(Integer.toHexString(utf16Bytes2[utf16Index2 + 1]));
							}
							// Invalid character sequence
							else {
								failMsg.append("InvalidUTF16");
							}
						}
						// Otherwise print a space to separate the columns
						else {
							failMsg.append("   ");
						}

						// Add a space and then do the first utf8 array
						failMsg.append(" ");

						// Get the first byte of the sequence and figure out how 
						// big the utf8 character should be and then append 
						// the character
						if (index1 < utf8Bytes1.length) {
							// getUTF8Length rejects continuation bytes and 0xF8 to 0xFF before the
							// copy, and the 4-byte temp array holds the longest sequence it
							// allows. The bytes come from String.getBytes("UTF-8"), so every
							// sequence is complete and the copy stays inside the source array.
							try {
								// Get the byte range and print the result in 
								// hex
								int lengthPair =
									getUTF8Length(utf8Bytes1[index1]);

								// Copy the data into the temp array
								System.arraycopy(utf8Bytes1, index1, tmpByteArray,
									0, lengthPair);

								// Decode and print the data
								failMsg.append(Integer.toHexString(decodeUTF8(tmpByteArray,
									lengthPair)));
							
								// Update the index variable
								index1 += lengthPair;
							}
							// Invalid character sequence
							catch (InvalidUTF8Encoding exception) {
								// On a rejected leading byte the message is printed and only one
								// byte is skipped, so decoding picks up again at the next byte.
								failMsg.append(exception.getMessage());

								// Update the index.  Just increment it
								index1++;
							}
						}
						// Otherwise print a space to separate the columns
						else {
							failMsg.append("    ");
						}

						// Now add a space between both characters and then
						// append the other character as well using the same
						// logic for the first character
						failMsg.append(" ");

						// Get the first byte of the sequence and figure out how 
						// big the utf8 character should be and then append 
						// the character
						if (index2 < utf8Bytes2.length) {
							try {
								// Get the byte range and print the result in 
								// hex
								int lengthPair =
									getUTF8Length(utf8Bytes2[index2]);

								// Copy the data into the temp array
								System.arraycopy(utf8Bytes2, index2, tmpByteArray,
									0, lengthPair);

								// Decode and print the data
								failMsg.append(Integer.toHexString(decodeUTF8(tmpByteArray,
									lengthPair)));
							
								// Update the index variable
								index2 += lengthPair;
							}
							// Invalid character sequence
							catch (InvalidUTF8Encoding exception) {
								failMsg.append(exception.getMessage());

								// Update the index.  Just increment it
								index2++;
							}
						}
						// Otherwise print a space to separate the columns
						else {
							failMsg.append("   ");
						}

						// Now increment the utf16 index the appropriate 
						// characters 
						utf16Index1 += 2;
						// Each row consumes one UTF-16 code unit per side but a whole UTF-8
						// sequence. A character outside the BMP takes two UTF-16 rows but one
						// UTF-8 row, so the columns no longer line up after it.
						utf16Index2 += 2;
					}
				}
				catch (UnsupportedEncodingException exception) {
					// UTF-8 and UTF-16BE are charsets every Java platform must support, so this is
					// not expected to run.
					failMsg.append("\n   Unsupported encoding exception");
				}

				// Finish with a couple of line feeds
				failMsg.append("\n\n");

				return false;
			}
		}
		else if (nodeValue1 != null || nodeValue2 != null) {
			return false;
		}

		// Children are compared as an unordered collection. Each child of node1 must pair with a
		// distinct, not yet matched child of node2, found by scanning node2's children from the
		// start. The first match found is kept and never revisited, so there is no backtracking.
		// Order does not matter, so struct members and array entries may come back in any order.
		// node2 may hold children that nothing in node1 pairs with; those extras are never looked
		// at, so the expected document decides what must be present.
		if (node1.hasChildNodes() == true || 
			node2.hasChildNodes() == true) {
			if (node1.hasChildNodes() == true && 
				node2.hasChildNodes() == true) {
				// Get the child nodes for each node
				NodeList childNodes1 = node1.getChildNodes();
				NodeList childNodes2 = node2.getChildNodes();

				// Go through all the child nodes of node1
				int index1 = 0;
				int index2 = 0;
				HashSet visitedNodes = new HashSet();

				// If the first node has more children than the second they
				// aren't the same, fail now
				if (childNodes1.getLength() > childNodes2.getLength()) {
					// If node1 has more children than node2, at least one of node1's children
					// could never get a distinct partner, so this fails without searching.
					return false;
				}

				// Iterate over all child nodes
				while (index1 < childNodes1.getLength()) {
					// Get a child node for the first node
					Node node1Child = childNodes1.item(index1);

					// Now iterate over all child nodes of the second node
					// until an unmatched child compares equal to this one.
					// Reaching the end of the second node's children without
					// a match is a failure.
					index2 = 0;

					// Every trial pairing that fails may still append a value mismatch report to
					// failMsg, even when a later child of node2 then matches. failMsg can
					// therefore hold reports for pairings that were only tried, not just the one
					// that made the comparison fail.
					while (index2 < childNodes2.getLength()) {
						// Get the second node
						Node node2Child = childNodes2.item(index2);

						// Make sure we haven't already visited it
						if (visitedNodes.contains(node2Child) == false) {
							// Check if these are the same values
							if (compareNode(node1Child, node2Child, failMsg) == 
								true) {
								// We've found a match we can exit now.
								visitedNodes.add(node2Child);
								break;
							}
						}

						// Increment the child index
						index2++;
					}

					// Fail now if we reached the end of node 2
					if (index2 == childNodes2.getLength()) {
						// index2 only reaches the length when the inner loop ran out without a
						// break, that is, no unmatched child of node2 compared equal to
						// node1Child.
						return false;
					}

					// Next child at index1
					index1++;
				}
			}
			else {
				// result failure
				return false;
			}
		}

		// success.  we've matched both child trees, otherwise by this point
		// we would have failed
		return true;
	}

	/**
	 * Decode a utf-8 byte sequence into its code point.
	 *
	 * @param toDecode the bytes of the sequence
	 * @param len the length of the sequence
	 *
	 * @return the decoded code point
	 *
	 * @exception InvalidUTF8Encoding if the length is not between 1 and 4
	 */
	private int decodeUTF8(byte[] toDecode, int len) throws InvalidUTF8Encoding {
		// Each byte contributes only its payload bits. The leading byte's mask depends on the
		// length, and every following byte adds 6 bits. For U+20AC, bytes E2 82 AC give (0x2 <<
		// 12) | (0x02 << 6) | 0x2C = 0x20AC. The masks also clear the sign extension a negative
		// byte picks up when promoted to int. Following bytes are not checked for their 10 prefix.
		int returnVal = 0;

		// Switch on the len
		switch (len) {
			case 1:
				// A single byte sequence carries 7 bits.
				returnVal = toDecode[0] & 0x7F;
				break;

			case 2:
				returnVal =
					((toDecode[0] & 0x1F) << 6) | (toDecode[1] & 0x3F);

				break;

			case 3:
				returnVal =
					((toDecode[0] & 15) << 12) | ((toDecode[1] & 0x3F) <<
					6) | (toDecode[2] & 0x3F);

				break;

			case 4:
				returnVal =
					((toDecode[0] & 0x7) << 18) | ((toDecode[1] & 0x3F) <<
					12) | ((toDecode[2] & 0x3F) << 6) | (toDecode[3] & 0x3F);

				break;

			default:
				// getUTF8Length only returns 1 to 4, so this is reached only when len comes from
				// some other source.
				throw new InvalidUTF8Encoding(this, "Invalid utf8 length: " + len);
		}

		return returnVal;
	}

	/**
	 * Perform any OS specific initialization needed for signal throwers.  On
	 * windows this loads the windows signal thrower class.
	 */
	private void doSignalThrowers() {
		// For right now only the windows signal thrower is loaded
		if (System.getProperty("os.name").startsWith("Windows")) {
			// Try to get the windows signal thrower
			try {
				// The class is loaded by name, so this file compiles without it; on systems other
				// than Windows nothing is loaded. The instance itself is not kept.
				SignalThrower windowsSigThrower =
					(SignalThrower) Class
						.forName("com.obnetia.xmlrpc.WindowsSignalThrower")
						.newInstance();

				// Check the value.  We never do anything with it otherwise
				if (windowsSigThrower == null) {
					Assert.fail("Unable to load the WindowsSignalThrower class");
				}
			}
			catch (Exception lowerLibraryException) {
				// Print the cause before failing the test
				lowerLibraryException.printStackTrace();
				// Any failure to find, construct or cast the class ends the test.
				Assert.fail("Exception loading the WindowsSignalThrower class");
			}
		}
	}

	/**
	 * Work out the length of a utf-8 sequence from its leading byte.
	 * <listing>
	 * 0xxx xxxx      - 1 byte sequence
	 * 110x xxxx      - 2 byte sequence
	 * 1110 xxxx      - 3 byte sequence
	 * 1111 0xxx      - 4 byte sequence
	 * </listing>
	 *
	 * @param firstByte byte containing leading utf8 character
	 *
	 * @return the character length
	 *
	 * @exception InvalidUTF8Encoding if the byte does not start a sequence
	 */
	private int getUTF8Length(byte firstByte) throws InvalidUTF8Encoding {
		// Check only if the first digit is 0 then we have a byte length of 1
		if ((firstByte & 0x80) == 0) {
			// The masks and patterns below are cast to byte so that both sides of == are
			// sign-extended the same way when promoted to int. Take 0xC3: it becomes 0xFFFFFFC3,
			// masking with (byte)0xe0 gives 0xFFFFFFC0, and that equals (byte)0xc0. A plain 0xc0
			// would never match a byte with its top bit set. An ASCII byte such as 0x41 has the
			// top bit clear and is a one byte sequence.
			return 1;
		}
		// 2 byte sequence?
		else if ((firstByte & (byte) 0xe0) == (byte) 0xc0) {
			return 2;
		}
		// 3 byte sequence?
		else if ((firstByte & (byte) 0xf0) == (byte) 0xe0) {
			return 3;
		}

		// 4 byte sequence?
		else if ((firstByte & (byte) 0xf8) == (byte) 0xf0) {
			return 4;
		}

		// Illegal sequence
		else {
			// Continuation bytes (10xx xxxx) and 0xF8 to 0xFF end up here. The byte prints as
			// signed decimal, e.g. 0xA9 gives "Invalid utf8 length: -87".
			throw new InvalidUTF8Encoding(this, "Invalid utf8 length: " + firstByte);
		}
	}

	/**
	 * The unit test runner dumps the results to the screen.
	 *
	 * @param args a <code>String[]</code> ignored arguments
	 */
	public static void main(final String[] args) {
		// Set the logging configuration
		LogConfiguration.configure();

		// Logging is configured before the suite runs so that output from the tests goes through
		// it.
		TestRunner.run(suite());
	}

	/**
	 * This function will search an xml tree for name value pairs that can be 
	 * changed.  Among the node and its siblings the last name element and the
	 * last value element are taken as a pair and each callback's foundPair is
	 * called with them; then the children of every sibling are searched.
	 *
	 * @param node the current node to consider
	 * @param callbacks the callbacks that will be started if a name-value
	 * pair is found
	 */
	private void nameValueSearch(Node node, nameValueCallback[] callbacks) {
		// Within one sibling list, only the last name element and the last value element are
		// paired. That fits an XML-RPC member, which holds exactly one of each. A value with no
		// name sibling, as under param or array data, pairs with nothing and is only searched for
		// nested members. Each sibling list is scanned exactly once, because every recursive call
		// starts at a first child.
		Node nameNode = null;
		Node valueNode = null;
		Node currentNode;

		// Check all nodes
		for (currentNode = node; currentNode != null; currentNode =
			currentNode.getNextSibling()) {
			// Record the name element
			if (currentNode.getNodeType() == Node.ELEMENT_NODE && 
				currentNode.getNodeName() != null && 
				currentNode.getNodeName().equals("name") == true) {
				nameNode = currentNode;
			}
		}

		// Same thing for the value node
		for (currentNode = node; currentNode != null; currentNode =
			currentNode.getNextSibling()) {
			// Record the value element
			if (currentNode.getNodeType() == Node.ELEMENT_NODE && 
				currentNode.getNodeName() != null && 
				currentNode.getNodeName().equals("value") == true) {
				valueNode = currentNode;
			}
		}

		// Get the name node together with the value node and then start the 
		// callback
		if (nameNode != null) {
			// A name node without a value node is invalid xml
			if (valueNode == null) {
				// Log the results out for the benefit of the test
				StringBuffer nodeFailOut = new StringBuffer();
				// The parent is dumped so the log shows the member holding the lone name. A name
				// node with no parent is printed by itself.
				Node tmpParent = nameNode.getParentNode();

				tmpParent = (tmpParent == null) ? nameNode : tmpParent;

				printXMLTree(tmpParent, "\n", nodeFailOut);

				mLog.error("\n" + nodeFailOut);

				Assert.fail(
					"invalid xml: name node found without a corresponding value " +
					"node");
			}

			// Call each callback
			for (int callbackIndex = 0; callbackIndex < callbacks.length;
				callbackIndex++) {
				// Every callback sees the same pair, in array order, before the children of these
				// siblings are searched.
				callbacks[callbackIndex].foundPair(nameNode, valueNode);
			}
		}

		// Now search the children of every sibling
		for (currentNode = node; currentNode != null; currentNode =
			currentNode.getNextSibling()) {
			// Start a new search at the first child node down
			if (currentNode.hasChildNodes() == true) {
				nameValueSearch(currentNode.getFirstChild(), callbacks);
			}
		}
	}

	/**
	 * Given an xml node, build a string describing it
	 *
	 * @param node the node to turn into a string
	 *
	 * @return a string representing the node
	 */
	private String printXMLNode(Node node) {
		// Get the type name of this node
		String theNodeString = mTypeName[node.getNodeType()];

		// For example, an element named value prints "Element: value" and a text node prints
		// "Text: " followed by its trimmed text. A processing instruction prints "ProcInstr: "
		// with its target, then ", " and its data.
		String nodeName = node.getNodeName();

		// Add the node name as well unless it begins with a #, as the
		// names of text and other non-element nodes do
		if (nodeName.startsWith("#") == false) {
			theNodeString += ": " + nodeName;
		}

		// Only if the node has a value will we print that
		if (node.getNodeValue() != null) {
			// If this is a processing instruction node then use a comma,
			// otherwise use a colon
			String prefix = null;

			if (theNodeString.startsWith("ProcInstr")) {
				prefix = theNodeString + ", ";
			}
			else {
				prefix = theNodeString + ": ";
			}

			// Trim the node's value before printing
			String suffix = node.getNodeValue().trim();

			// The trim hides leading and trailing whitespace. Two values that compareNode reports
			// as different may print the same in the tree dump; the hex dump in failMsg shows the
			// difference.
			theNodeString = prefix + suffix;
		}

		return theNodeString;
	}

	/**
	 * Recurse down through the xml tree and print all the nodes out
	 *
	 * @param node the node to print out
	 * @param prefix the prefix to make the tree easier to visualize
	 * @param outNodes a string containing the output of all the nodes
	 */
	private void printXMLTree(Node node, String prefix, StringBuffer outNodes) {
		// Print this node
		outNodes.append(prefix).append(printXMLNode(node));

		// Now print all its children
		if (node.hasChildNodes() == true) {
			// Get all the children and then for each print it out
			NodeList childNodes = node.getChildNodes();
			int numChildren = childNodes.getLength();

			// For each child call printXMLTree with an extra space appended to the
			// prefix
			for (int index = 0; index < numChildren; index++) {
				printXMLTree(childNodes.item(index), prefix + " ",
					outNodes);
			}
		}
	}

	/**
	 * Remove values from a document that can change each time the test is run.
	 *
	 * @param xmlDoc xml Document tree to modify
	 */
	private void removeRandomDocumentValues(Node xmlDoc) {
		// Names of double values that vary between runs and are set to 0
		String[] doubleNames =
			{
				"PeopleSignalBar", "MessageSignalBar", "FileSignalBar"
			};

		// Endings of urls whose leading part refers to the data directory
		// and is cut off
		String[] urlNames =
			{
				"Mailbox.zip?path=/Mailbox - Alex Morgan/Sent Items/FileLegendData.xml"
			};

		// These are the names of all stack traces that can be somewhat 
		// arbitrary.  We don't really care about these changing, so get rid
		// of them.
		String[] exceptionStacks =
			{
				"stack_trace"
			};

		// Perform the search across the full tree
		nameValueSearch(xmlDoc, new nameValueCallback[] {
			new tmpElementCallback(doubleNames, "0"),
			new valueElementEndsWithCallback("URL", urlNames),
			new nameElementCallback(exceptionStacks, "StackTrace")
		});
	}

	/**
	 * Set up the test by setting up the troll file and setting up an 
	 * in memory xmlrpc server that the test can send requests through and 
	 * receive results.
	 */
	public void setUp() {
		// Get access to the event manager singleton
		try {
			// Assert.fail throws, so the test never goes on without an event manager.
			mEventManager = EventManager.getEventManagerSingleton();
		}
		catch (NoEventManagerException exception) {
			// Fail this test.  This is a serious problem
			Assert.fail("Cannot get event manager singleton");
		}

		// Set up the datastore for our tests
		mLog.info("Building Datastore");
		mDataStoreTest = new DataStoreTest("tempDataStoreTest");
		// The datastore is set up before the troll event is fired on the shared event manager.
		mDataStoreTest.setUp();

		// Fire the troll event
		try {
			TrollEvent event = new TrollEvent(this);

			mEventManager.fireEvent(event);
		}
		catch (EventException troublable) {
			Assert.fail("Troll failed");
		}
		mLog.info("Datastore Built");

		// Get the xmlrpc server manager
		mXmlRpcMgr = new XmlRpcServer();

		// Register the local brain rpc interface with the xmlrpc server by
		// firing an add event that the listener handles
		XMLRPCAddEvent event = new XMLRPCAddEvent(this);

		mXMLRPCListener = new XMLRPCAddListener(mXmlRpcMgr);
		// The listener is bound to this test's new server and registered before the add event
		// below is fired, so the handler lands on mXmlRpcMgr. The event manager is a singleton
		// shared across tests, which is why tearDown removes this listener again.
		mEventManager.addEventListener(mXMLRPCListener);

		try {
			// Get the singleton interface for local brain rpc interface.
			LocalBrainRPCInterface localBrainRPCInterface =
				LocalBrainRPCInterface.getLocalBrainRPCInterfaceSingleton();

			// Set up the handler event and fire it
			event.setHandlerName("LocalBrainRPCInterface");
			// The handler name set just above must equal the part before the dot in every
			// methodName this test sends, e.g. LocalBrainRPCInterface.setActiveNoun; the xmlrpc
			// server picks the handler by that part.
			event.setHandler(localBrainRPCInterface);
			mEventManager.fireEvent(event);
		}
		catch (SixDegreesException ouch) {
			Assert.fail("Cannot get Local Brain RPC Interface singleton");
		}
	}

	/**
	 * Create a test suite that will execute only this class.
	 *
	 * @return a <code>Test</code> object containing all the test that this
	 * class will run
	 */
	public static Test suite() {
		// The class object is looked up once and cached in xmlRpcTestClass; if the class is
		// missing, this fails with NoClassDefFoundError.
		return new TestSuite((xmlRpcTestClass == null) ? (xmlRpcTestClass =
			classForName("com.obnetia.xmlrpc.test.XMLRPCTest")) : xmlRpcTestClass);
	}

	/**
	 * Tear down the test by tearing down the datastore and removing the
	 * xmlrpc listener that was placed here.
	 */
	public void tearDown() {
		// Tear down the data store
		mDataStoreTest.tearDown();

		// Remove the xmlrpc listener
		mEventManager.removeEventListener(mXMLRPCListener);
	}

	/**
	 * Run the xmlrpc calls in order and compare each response with the
	 * expected one.
	 */
	public void testXMLRPC() {
		// Load the signal throwers that one of the tests may use
		doSignalThrowers();

		// Set the xmlrpc encoding to be utf-8
		XmlRpc.setEncoding("UTF-8");

		// The calls share server state and must run in this order. Each getFullLegendData call
		// returns data for the noun set by the setActiveNoun call just before it, which is why the
		// same request is compared against two different expected responses. Only the legend calls
		// and the signal catcher call strip values that change between runs. Every other response
		// is compared exactly, including the dates and the ":long" struct returned for Size. The
		// encoding set just above is global to the xmlrpc library and must be in place before the
		// first call.
		try {
			// Log where we are
			mLog.info("Testing xmlrpc calls");

			// Set the active noun
			callXMLRPCServer(mSendSetActiveNoun.getBytes("UTF-8"),
				mResponseSetActiveNoun.getBytes("UTF-8"), "setActiveNoun", false);

			// Now try to get the legend data back from the server.  Values
			// that vary between runs are removed before comparing.
			callXMLRPCServer(mSendGetFullLegendData.getBytes("UTF-8"),
				mResponseGetFullLegendData.getBytes("UTF-8"), "getFullLegendData", true);

			// Here we check if the code will successfully deal with stuff
			// other than lower 7-bit ascii
			callXMLRPCServer(mSendSetActiveNounAscii.getBytes("UTF-8"),
				mResponseSetActiveNounAscii.getBytes("UTF-8"),
				"setActiveNoun Ascii", false);

			// Now try to get the legend data back from the server.  Values
			// that vary between runs are removed before comparing.
			callXMLRPCServer(mSendGetFullLegendData.getBytes("UTF-8"),
				mResponseGetFullLegendDataAscii.getBytes("UTF-8"),
				"getFullLegendData Ascii", true);

			// Cause a failure registering a signal catcher and compare the
			// fault that comes back
			callXMLRPCServer(mSendRegisterSignalCatcher.getBytes("UTF-8"),
				mNewResponseRegisterSignalCatcher.getBytes("UTF-8"),
				"registerSignalCatcher failure", true);

			// Get a persistent agent property that doesn't exist.  This
			// makes sure that the call doesn't throw an exception
			callXMLRPCServer(mSendGetPersistentAgentProperty.getBytes("UTF-8"),
				mResponseGetPersistentAgentProperty.getBytes("UTF-8"),
				"getPersistentAgentProperty null value", false);

			// Now try to get the date of a message back from the server
			callXMLRPCServer(mSendGetNounPropertyDate.getBytes("UTF-8"),
				mResponseGetNounPropertyDate.getBytes("UTF-8"),
				"getNounProperty date", false);

			// Now try to get the subject of a message back from the server
			callXMLRPCServer(mSendGetNounPropertySubject.getBytes("UTF-8"),
				mResponseGetNounPropertySubject.getBytes("UTF-8"),
				"getNounProperty subject", false);

			// Now try to get the been read property back from the server
			callXMLRPCServer(mSendGetNounPropertyBeenRead.getBytes("UTF-8"),
				mResponseGetNounPropertyBeenRead.getBytes("UTF-8"),
				"getNounProperty been read", false);

			// Now try to get a message size back from the server
			callXMLRPCServer(mSendGetNounPropertySize.getBytes("UTF-8"),
				mResponseGetNounPropertySize.getBytes("UTF-8"),
				"getNounProperty size", false);

			// Now try to get something that isn't in the response data
			callXMLRPCServer(mSendGetNounPropertyNotFound.getBytes("UTF-8"),
				mResponseGetNounPropertyNotFound.getBytes("UTF-8"),
				"getNounProperty not found test", false);

			// Now we are done
			mLog.info("Finished testing xmlrpc calls");
		}
		catch (UnsupportedEncodingException uee) {
			// This test should be able to encode in utf-8
			uee.printStackTrace();
			// All request and response strings are encoded as UTF-8, which every Java platform
			// supports, so this is not expected to run.
			Assert.fail("Unsupported encoding exception");
		}
	}

	/**
	 * Callback to use when looking for name value pair.
	 */
	private interface nameValueCallback {
		/**
		 * This function will get called whenever a name, value pair is found.
		 *
		 * @param nameNode the name node
		 * @param valueNode the value node
		 */
		void foundPair(Node nameNode, Node valueNode);
	}

	/**
	 * Sets double values to a constant when the name node's text ends with
	 * .tmp or is one of the additional names.
	 */
	private class tmpElementCallback implements nameValueCallback {
		/** Additional names whose values are set */
		private String[] additionalNames;

		/** This is the value that we will set the double value to be */
		private String setTo;

		/**
		 * Create an instance of the class with additional names.
		 *
		 * @param additionalNames a <code>String[]</code> containing additional
		 * names whose values may be set
		 * @param setTo the value to be set to
		 */
		public tmpElementCallback(String[] additionalNames, String setTo) {
			// Save the additional names array
			this.additionalNames = additionalNames;

			// Save the value to be set to
			this.setTo = setTo;
		}

		/**
		 * This function will get called whenever a name, value pair is found.
		 *
		 * @param nameNode the name node
		 * @param valueNode the value node
		 */
		public void foundPair(Node nameNode, Node valueNode) {
			// Get the name node text.  This is expected to be a text node
			Node nodeNameValueNode = nameNode.getFirstChild();
			// This acts only when the name holds text and the value's first child is a double
			// element holding text. For example, PeopleSignalBar with a double of
			// 0.9260226959149727 has that number replaced by "0" in both documents. A plain string
			// value, such as the one under HowRelated.tmp, is left alone even though its name ends
			// with .tmp.
			String nameString = null;

			if (nodeNameValueNode != null && 
				nodeNameValueNode.getNodeType() == Node.TEXT_NODE) {
				// We have a text value field
				nameString = nodeNameValueNode.getNodeValue();
			}
			else {
				// Not the node we are looking for
				return;
			}

			// Now get the value node
			Node nestedValueNode = valueNode.getFirstChild();
			String valueNodeNameString = null;

			if (nestedValueNode != null && 
				nestedValueNode.getNodeType() == Node.ELEMENT_NODE) {
				// Get the value node string
				valueNodeNameString = nestedValueNode.getNodeName();

				// Now check the name and if not a double then were done
				if (valueNodeNameString == null || 
					valueNodeNameString.equals("double") == false) {
					// No double.  Exit
					return;
				}
			}
			else {
				// Not the node we are looking for
				return;
			}

			// Now we want to look at the child of this value node and see
			// if it is a text node
			Node valueNodeTextNode = nestedValueNode.getFirstChild();

			if (valueNodeTextNode != null && 
				valueNodeTextNode.getNodeType() == Node.TEXT_NODE) {
				// Okay check that the string in the name node ends with .tmp
				if (nameString != null && nameString.endsWith(".tmp") == true) {
					// Names ending in .tmp are always reset, whether or not they are in the
					// additional list.
					valueNodeTextNode.setNodeValue(setTo);
				}
				// Check additional values
				else if (additionalNames != null) {
					// Iterate over all the additional values
					for (int index = 0; index < additionalNames.length;
						++index) {
						// Check if the test values matches the value
						if (nameString.equals(additionalNames[index]) == true) {
							// Set the value!
							valueNodeTextNode.setNodeValue(setTo);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces the text of value elements whose name is one of the given
	 * names.
	 */
	private class nameElementCallback implements nameValueCallback {
		/** The value to replace the text with */
		private String setTo;

		/** Names whose values are replaced */
		private String[] additionalNames;

		/**
		 * Create an instance of the class with additional names.
		 *
		 * @param additionalNames a <code>String[]</code> containing the names
		 * whose values may be set
		 * @param setTo the value to be set to
		 */
		public nameElementCallback(String[] additionalNames, String setTo) {
			// Save the value we should be setting to
			this.setTo = setTo;

			this.additionalNames = additionalNames;
		}

		/**
		 * This function will get called whenever a name, value pair is found.
		 *
		 * @param nameNode the name node
		 * @param valueNode the value node
		 */
		public void foundPair(Node nameNode, Node valueNode) {
			// The value element must contain a text node
			Node nodeNameValueNode = valueNode.getFirstChild();

			// For each stack_trace member the whole trace text becomes "StackTrace", so the source
			// positions inside the traces take no part in the comparison. The package, id and
			// default_string members of a fault are still compared exactly. Only values whose
			// first child is text are touched.
			if (nodeNameValueNode != null && 
				nodeNameValueNode.getNodeType() == Node.TEXT_NODE) {
				nodeNameValueNode.getNodeValue();
			}
			else {
				// Not the node we are looking for
				return;
			}

			// Now check the name to see if we should be applying this 
			// conditional
			Node nestedNameNode = nameNode.getFirstChild();
			String valueNodeString = null;

			if (nestedNameNode != null && 
				nestedNameNode.getNodeType() == Node.TEXT_NODE) {
				// Get the name node string
				valueNodeString = nestedNameNode.getNodeValue();
			}
			else {
				// Not the node we are looking for
				return;
			}

			// If we reach here and we have additional names listed we should 
			// iterate over each of those and see if we have a match
			if (additionalNames != null) {
				for (int index = 0; index < additionalNames.length; ++index) {
					// Names must match exactly, case included.
					if (valueNodeString.equals(additionalNames[index]) == true) {
						// Match
						nodeNameValueNode.setNodeValue(setTo);
						break;
					}
				}
			}
		}
	}

	/**
	 * For value elements with a given name, replaces a text value ending with
	 * one of the given values by that ending.
	 */
	private class valueElementEndsWithCallback implements nameValueCallback {
		/** Compare these to the 'name string' of the name node */
		private String nameToFind;

		/** The endings to look for */
		private String[] additionalValues;

		/**
		 * Create a callback for a name and a set of value endings.
		 *
		 * @param nameToFind the name element to find
		 * @param additionalValues the endings that the value is cut down to
		 */
		public valueElementEndsWithCallback(final String nameToFind,
			final String[] additionalValues) {
			// Save the name and the set of values
			this.nameToFind = nameToFind;
			this.additionalValues = additionalValues;
		}

		/**
		 * This function will get called whenever a name, value pair is found.
		 *
		 * @param nameNode the name node
		 * @param valueNode the value node
		 */
		public void foundPair(Node nameNode, Node valueNode) {
			// Get the string value within the name node.  This is what we are 
			// checking to equal
			Node nestedNameNode = nameNode.getFirstChild();

			// A URL value ending with one of the listed endings is cut down to just that ending,
			// dropping the leading directory part. Names other than nameToFind, and values whose
			// first child is not text, are left alone.
			if (nestedNameNode == null || 
				nestedNameNode.getNodeType() != Node.TEXT_NODE) {
				return;
			}

			// Compare this to what we are looking for and if it does not equal 
			// it then we exit.
			String nestedNameString = nestedNameNode.getNodeValue();

			if (nestedNameString.equals(nameToFind) == false) {
				return;
			}

			// Now we have a match of the correct name for the name node.
			// Check whether the value ends with one of the endings
			Node valueNode1 = valueNode.getFirstChild();

			if (valueNode1 == null || 
				valueNode1.getNodeType() != Node.TEXT_NODE) {
				return;
			}

			String nestedValueNodeString = valueNode1.getNodeValue();

			if (additionalValues != null) {
				for (int index = 0; index < additionalValues.length; ++index) {
					// Replace the value by the ending it ends with
					if (nestedValueNodeString.endsWith(additionalValues[index]) == 
						true) {
						// Only the first listed ending that matches is applied.
						valueNode1.setNodeValue(additionalValues[index]);
						break;
					}
				}
			}
		}
	}
	/**
	 * Check an array of strings and wherever one of them appears within the
	 * value's text node removes the digits that directly follow it.
	 */
	private class strEndsWithNumberCallback implements nameValueCallback {
		/** The string array of values to check for */
		private String[] strs;

		/**
		 * Create a callback for checking a specific set of strings
		 *
		 * @param strs a <code>String[]</code> containing a list of strings to
		 * check for
		 */
		public strEndsWithNumberCallback(final String[] strs) {
			// Save the list of strings
			this.strs = strs;
		}

		/**
		 * This function will get called whenever a name, value pair is found.
		 *
		 * @param nameNode the name node
		 * @param valueNode the value node
		 */
		public void foundPair(Node nameNode, Node valueNode) {
			// The value element is expected to contain a text node
			Node nodeNameValueNode = valueNode.getFirstChild();

			// Quickly check that we have the right type
			if (nodeNameValueNode == null || 
				nodeNameValueNode.getNodeType() != Node.TEXT_NODE) {
				// Not a text node
				return;
			}

			// Get the string value and then check all the strings within it
			String textNodeString = nodeNameValueNode.getNodeValue();

			// Whether any digits were removed
			boolean replaceSuccess = false;

			if (strs != null) {
				for (int index = 0; index < strs.length; ++index) {
					int strIndex = 0;

					// Look for every occurrence of the string
					while ((strIndex = textNodeString.indexOf(
						strs[index], strIndex)) >= 0) {
						// Found a string, now check to see if the following
						// numbers can properly be removed
						int tmpIndex = strIndex + strs[index].length();

						// Skip forward over all the digits
						if (tmpIndex < textNodeString.length()) {
							while (Character.isDigit(textNodeString.charAt(
									tmpIndex)) == true) {
								tmpIndex++;
							}

							// If any digits were skipped then remove them
							if (tmpIndex > strIndex + strs[index].length()) {
								String begValue =
									textNodeString.substring(0,
										strIndex + strs[index].length());

								String endValue =
									textNodeString.substring(
										tmpIndex);

								// Make the new string value
								textNodeString = begValue + endValue;

								// We've made a successful string value 
								// replacement
								replaceSuccess = true;
							}
						}

						// Continue searching after the found string
						strIndex += strs[index].length();
					}
				}

				// Store the new value
				if (replaceSuccess == true) {
					nodeNameValueNode.setNodeValue(textNodeString);
				}
			}
		}
	}

	/**
	 * Thrown when a byte sequence is not valid utf-8.
	 */
	private static class InvalidUTF8Encoding extends Exception {
		/** The object instantiating this type */
		private final XMLRPCTest owner;

		/**
		 * Create an instance of the class with a specific error message.
		 *
		 * @param owner the test creating the exception
		 * @param errorMsg a <code>String</code> containing error information
		 */
		public InvalidUTF8Encoding(final XMLRPCTest owner,
			final String errorMsg) {
			// This message is the text compareNode appends to its dump for a rejected byte.
			super(errorMsg);

			// Save a reference to the object.
			this.owner = owner;
		}
	}
}
