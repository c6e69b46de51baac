package com.cytenix.chatoa4government.domain.mail;

/**
 * A mail account of the user.
 */
public class Addresser {
}
