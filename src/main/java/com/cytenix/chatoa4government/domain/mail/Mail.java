package com.cytenix.chatoa4government.domain.mail;

/**
 * One mail of a mail account.
 */
public class Mail {
}
