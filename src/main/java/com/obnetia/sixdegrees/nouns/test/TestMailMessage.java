package com.obnetia.sixdegrees.nouns.test;

import com.obnetia.sixdegrees.nouns.MailMessage;

/**
 * A MailMessage subclass used to test how the noun factory handles
 * subclasses of the built-in nouns.
 *
 */
public class TestMailMessage extends MailMessage {
}
