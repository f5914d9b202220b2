package com.obnetia.sixdegrees.datastore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/***************************************************************************
 *
 * <code>MsgStoreLookup</code> converts between the store IDs and the
 * numeric IDs of the message stores.
 *
 **************************************************************************/
public class MsgStoreLookup {


    // The lookup tables ...................................................
    private HashMap mContainerIDToID = new HashMap();
    /**
     * The two maps are kept as inverses: each STORE_ID maps to one ID and each ID back to its
     * STORE_ID.
     */
    private HashMap mIDToContainerID = new HashMap();

    // Singleton Information ...............................................
    private static MsgStoreLookup mMsgStoreLookup = new MsgStoreLookup();

    /***********************************************************************
     * Prohibit construction of this singleton class.
     **********************************************************************/
    private MsgStoreLookup() {
        super();
    }


    /***********************************************************************
     * Gets the store ID given the numeric ID.
     * 
     * @param id The numeric ID
     **********************************************************************/
    String getContainerIDFromID(Integer id) {
        // Returns null for an ID that is not loaded.
        return (String)mIDToContainerID.get(id);
    }

    /***********************************************************************
     * Gets the numeric ID given the store ID.
     **********************************************************************/
    Integer getIDFromContainerID(String id) {
        return (Integer)mContainerIDToID.get(id);
    }

    /***********************************************************************
     * Gets the single instance of the <code>MsgStoreLookup</code> class.
     **********************************************************************/
    static MsgStoreLookup getMsgStoreLookup() {
        return mMsgStoreLookup;
    }

    /***********************************************************************
     * Refreshes the lookup tables from the database.
     **********************************************************************/
    void refresh(ResultSet rs)
        throws SQLException {

        // Store everything in new objects.  This reduces thread problems.
        HashMap containerIDToID = new HashMap();
        // New maps are filled and then swapped in, so readers never see a half-filled table. Rows
        // replace every existing entry, including those added by setIDs. A SQL NULL in ID reads as
        // 0 through getInt. If a STORE_ID repeats, the later row wins in the forward map, but the
        // earlier ID still maps back to it.
        HashMap iDToContainerID = new HashMap();

        // Iterate through each row and add to the hashtables.
        while (rs.next()) {

            String containerID = rs.getString("STORE_ID");
            Integer id = new Integer(rs.getInt("ID"));

            containerIDToID.put(containerID, id);
            iDToContainerID.put(id, containerID);

        } //while ...

        // Now store them ...
        mContainerIDToID = containerIDToID;
        // The two fields are assigned one after the other, so a reader between the assignments
        // sees the new forward map with the old reverse map.
        mIDToContainerID = iDToContainerID;
    }

    /***********************************************************************
     * Adds the lookup information to the singleton object.
     **********************************************************************/
    void setIDs(String storeID, Integer id) {
        // Writes straight into the live maps. If either key was already mapped, the old partner
        // entry stays in the other map.
        mContainerIDToID.put(storeID, id);
        mIDToContainerID.put(id, storeID);
    }

}  // End MsgStoreLookup
