package com.obnetia.sixdegrees.network;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.JNIService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Retrieves this machine's Internet Protocol addresses
 */
public final class InternetProtocolAddresses {
    
    /**
     * Linear scan per insert. Duplicates are found by exact string equality only, so two textual
     * forms of the same address are both kept. Only newly added addresses are logged.
     */
    private void addToAddressList(Vector aList, final String anAddress) {
        Iterator iterator = aList.iterator();
        
        boolean isDupe=false;
        while(iterator.hasNext()) {
            if(anAddress.equals((String)iterator.next())) {
                isDupe = true;
                break; // duplicate
            }
        }
        if(!isDupe) {
            SixDegreesException.mLog.info(" Windows-specific functionality: adding new ip address to list: " + anAddress);
            aList.add(anAddress);
        }
    }

    public Vector get() throws SixDegreesException {
        InetAddress [] theAddresses = null;        
        Vector aList   = new Vector();
        
        String ipAddresses = null;
       
        // always include the loopback address
        addToAddressList(aList, "127.0.0.1");
        
        // A null result skips this source; StringTokenizer merges runs of spaces, so no empty
        // tokens are added.
        ipAddresses = JNIService.getIpAddresses();
        if(ipAddresses!=null) {
            StringTokenizer tokenizer = new StringTokenizer(ipAddresses, " ");
            while(tokenizer.hasMoreTokens()) {
                addToAddressList(aList, tokenizer.nextToken());
            }
        }
        
        // A failed host-name lookup is logged, not thrown, so the caller still gets the addresses
        // collected so far.
        try {
           theAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
          
           for(int i=0; i<theAddresses.length; i++) {
               addToAddressList(aList, theAddresses[i].getHostAddress());
           }
        }
        catch(UnknownHostException e) {
            SixDegreesException.mLog.error(" Serious problem - localhost not recognized ", e);
        }
 
        // Each call returns a new Vector.
        return aList;
    }
}
