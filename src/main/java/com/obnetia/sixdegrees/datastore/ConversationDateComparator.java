/*
 * Orders Conversation objects by their last message date, newest first, by comparing the second
 * argument's date to the first's.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.sixdegrees.nouns.Conversation;

import java.util.Comparator;
import java.util.Date;

final class ConversationDateComparator implements Comparator {
    public int compare(java.lang.Object x0, java.lang.Object x1) {
        Conversation conv1 = (Conversation) x0;  
        Conversation conv2 = (Conversation) x1;
        
        // Neither date may be null, because Date.compareTo throws on a null receiver or a null
        // argument.
        Date conv1LastMessageDate = conv1.getLastMessageDate();
        Date conv2LastMessageDate = conv2.getLastMessageDate();
                
        // to put the newest conversations at the top
        return conv2LastMessageDate.compareTo(conv1LastMessageDate); 
      }

    public boolean equals(java.lang.Object x0) {
      return super.equals(x0); 
    }
}
