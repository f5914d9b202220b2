/*
 * Plain holder for a message list and the used and unused conversation lists, all null until a
 * caller fills them.
 */
package com.obnetia.sixdegrees.datastore;

import java.util.ArrayList;
import java.util.List;

    class GetMessagesResult {

        ArrayList mMessageList;
        List mUsedConversations;
        List mUnusedConversations;
        
        public GetMessagesResult() {
            super();
            mMessageList = null;
            mUsedConversations = null;
            mUnusedConversations = null;
        }
    }
