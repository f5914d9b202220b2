/*
 * Tests that LocalBrainLegendState records files and culls lists against what it holds. setUp and
 * tearDown are empty; the state comes from LocalBrainLegendState.getInstance. The test shows that
 * a file's membership depends on its relation as well as its ID: file1a shares file1's ID but is
 * reported absent until it is added itself. cullFiles must drop files already held from the given
 * Vector and record the others, so that afterwards all four files count as present.
 */
package com.obnetia.sixdegrees.localbrain.test;

import com.obnetia.sixdegrees.datastore.LocalBrainLegendState;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.FileInstance;

import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

public class LocalBrainLegendStateTest extends TestCase
{
    //logger
    static Category mLog = Category.getInstance(
        "com.obnetia.sixdegrees.localbrain.test");

    /**
     * Constructor for LocalBrainLegendStateTest.
     * @param name
     */
    public LocalBrainLegendStateTest(String name)
    {
        super(name);
    }

    public static void main(String[] args) {
        LogConfiguration.configure();
        TestRunner.run(suite());
    }


    /**
     * @see TestCase#setUp()
     */
    public void setUp()
    {
    }

    /**
     * Returns the suite.
     * @return Test
     */
    public static Test suite()
    {
        return new TestSuite(LocalBrainLegendStateTest.class);
    }


    /**
     * @see TestCase#tearDown()
     */
    public void tearDown()
    {
    }


    public void testLocalBrainLegendStateFiles() {

        // The "unit test" argument is passed as given; the checks below assume the returned state
        // holds neither file1 nor file1a yet.
        LocalBrainLegendState lbls = LocalBrainLegendState.getInstance("unit test");
        mLog.info("got LocalBrainLegendState instance");

        // add file
        FileInstance file1 = new FileInstance();
        file1.setID("file1");
        // The relation is set along with the ID, and both are part of what isInLegendData
        // compares, as the file1a checks show.
        file1.setRelation("Similar Name");

        if (false != lbls.isInLegendData(file1)) {
            fail("legend state contains file1 that was not added");
        }

        lbls.addFileToList(file1);
        if (true != lbls.isInLegendData(file1)) {
            fail("legend state does not contain file1 that was added");
        }

        // add a second file with a different relation but same ID
        FileInstance file1a = new FileInstance();
        file1a.setID("file1");
        file1a.setRelation("In Folder: foo");

        // file1 is already held with the same ID "file1", yet file1a must be reported absent. Two
        // entries that differ only by relation count as different files.
        if (false != lbls.isInLegendData(file1a)) {
            fail("legend state contains file1a that was not added");
        }
        lbls.addFileToList(file1a);
        if (true != lbls.isInLegendData(file1a)) {
            fail("legend state does not contain file1a that was added");
        }

        // create a file list for culling
        Vector files = new Vector();
        FileInstance file3 = new FileInstance();
        file3.setID("file3");
        file3.setRelation("Similar Name");
        FileInstance file4 = new FileInstance();
        file4.setID("file4");
        file4.setRelation("Similar Name");
        // The list mixes two held files (file1, file1a) with two new ones (file3, file4). After
        // culling, the Vector must contain only file3 and file4.
        files.add(file1);
        files.add(file1a);
        files.add(file3);
        files.add(file4);

        // cull files, verify result
        lbls.cullFiles(files);

        if (true == files.contains(file1)) {
            fail("culled files contains file1 that was in legend state");
        }
        if (true == files.contains(file1a)) {
            fail("culled files contains file1a that was in legend state");
        }
        if (false == files.contains(file3)) {
            fail("culled files does not contain file3 that was not in legend state");
        }
        if (false == files.contains(file4)) {
            fail("culled files does not contain file4 that was not in legend state");
        }

        // verify all files are now in the legend state
        if (true != lbls.isInLegendData(file1)) {
            fail("legend state does not contain file1 that was added");
        }
        if (true != lbls.isInLegendData(file1a)) {
            fail("legend state does not contain file1a that was added");
        }
        if (true != lbls.isInLegendData(file3)) {
            fail("legend state does not contain file3 that was added");
        }
        if (true != lbls.isInLegendData(file4)) {
            fail("legend state does not contain file4 that was added");
        }
    }
}
