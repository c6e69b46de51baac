/*
 * Holds one mail server setting, which Addresser writes to and reads from a Parcel field by field.
 */
package com.cytenix.chatoa4government.domain.mail;

/**
 * A mail server protocol setting (e.g. smtp, imap) with its host, port and SSL use.
 */
public class Protocol {
	public String name;
	public String host;
	/**
	 * Kept as text, so nothing here checks that it is a number.
	 */
	public String port;
	public boolean ssl;

	/**
	 * Leaves every field null and ssl false.
	 */
	public Protocol() {
	}

	public Protocol(String name, String host, String port, boolean ssl) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.ssl = ssl;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public boolean isSsl() {
		return ssl;
	}
}
