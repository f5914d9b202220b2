package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;

import java.util.Vector;

/**
 * Contains all of the information needed to add a mail message: the
 * message, its sender, its recipients and its attachments.
 */
public class AddMailMessage extends BaseEvent {
  /**
   * Leaves every field null and forceUpdate false. Only setForceUpdate can change anything
   * afterwards.
   */
  public AddMailMessage(Object source) {
      super(source);
  }
  
  /**
   * The vectors are stored as given, so later changes made by the caller show through the getters.
   */
  public AddMailMessage(Object source, 
                        MailMessage mail_message,
                        Person sender, 
                        Vector recipients,
                        Vector attachments,
                        boolean forceUpdate) {
      super(source);
      mInMessageToAdd = mail_message;
      mInSender = sender;
      mInRecipients = recipients;
      mInAttachments = attachments;
      mForceUpdate = forceUpdate;
  }

  private MailMessage mInMessageToAdd = null;
  private Person mInSender = null;
  private Vector mInRecipients = null;
  private Vector mInAttachments = null;

  /**
   * Set to true iff an update should happen even if
   * the revision numbers match.
   */
  private boolean mForceUpdate = false;
 
  /**
   *  Read-only access to the private fields.
   */
  public MailMessage getMailMessage() {
      return mInMessageToAdd;
  }
  public Person getMailSender() {
      return mInSender;
  }
  public Vector getMailRecipients() {
      return mInRecipients;
  }
  public Vector getMailAttachments() {
      return mInAttachments;
  }
  public boolean getForceUpdate() {
      return mForceUpdate;
  }

  public void setForceUpdate(boolean forceUpdate) {
      mForceUpdate = forceUpdate;
  }
}
