/*
 * Event carrying a relation in its public field mRelationToAdd, set after construction.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.relations.BaseRelation;

public class AddRelationEvent extends BaseEvent {
    public BaseRelation mRelationToAdd;
    public AddRelationEvent(Object source) {
        super(source);
    }
}
