package com.cytenix.chatoa4government.domain.mail;

/**
 * A mail server protocol setting (e.g. smtp, imap) with its host, port and SSL use.
 */
public class Protocol {
	public String name;
	public String host;
	public String port;
	public boolean ssl;

	public Protocol() {
	}
}
