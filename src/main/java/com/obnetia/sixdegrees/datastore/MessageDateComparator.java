/*
 * Sorts MailMessage objects newest first and places messages without a date after all dated ones;
 * FullLegendData uses it to order its message list.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.sixdegrees.nouns.MailMessage;

import java.util.Comparator;
import java.util.Date;

class MessageDateComparator implements Comparator {

    /**
     * Latest messages should go first, messages without date last
     */
    public int compare(java.lang.Object x0, java.lang.Object x1)  {
        MailMessage message0 = (MailMessage) x0;
        MailMessage message1 = (MailMessage) x1;
        Date msg0Date = message0.getDate();
        Date msg1Date = message1.getDate();

        if (msg0Date == null && msg1Date == null) {
            return 0;
        }
        // When only the first date is missing, returning 1 moves that message later. Two missing
        // dates compare equal, and Collections.sort, being stable, leaves them in their existing
        // order.
        if (msg0Date == null) {
            return 1;
        }
        if (msg1Date == null) {
            return -1;
        }

        return message1.getDate().compareTo(message0.getDate());
    }


    public boolean equals(java.lang.Object x0) {
        return super.equals(x0);
    }
}
