/*
 * Holds one mail account with its receive and send servers, and turns it into a Parcel and back so
 * it can pass between Android components. writeToParcel and CREATOR must write and read the same
 * fields in the same order: account, password, name, the delete flag, then the receive protocol
 * and the send protocol.
 */
package com.cytenix.chatoa4government.domain.mail;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mail account of the user: the columns of DBHelper's addresser_table. The protocols say where
 * mail is received (pop3/imap) and sent (smtp); null until they are known.
 */
public class Addresser implements Parcelable {
	public String account;
	public String password;
	/** 发件人名称 */
	public String name;
	public boolean isDeleteFromServer;
	public Protocol receiveProtocol;
	public Protocol sendProtocol;

	/**
	 * Leaves name null, isDeleteFromServer false and both protocols null.
	 */
	public Addresser(String account, String password) {
		this.account = account;
		this.password = password;
	}

	public Addresser(String account, String password, String name, boolean isDeleteFromServer, Protocol receiveProtocol, Protocol sendProtocol) {
		this(account, password);
		this.name = name;
		this.isDeleteFromServer = isDeleteFromServer;
		this.receiveProtocol = receiveProtocol;
		this.sendProtocol = sendProtocol;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(account);
		dest.writeString(password);
		dest.writeString(name);
		// The flag goes into the Parcel as 1 or 0, and createFromParcel treats only 1 as true.
		dest.writeInt(isDeleteFromServer ? 1 : 0);
		writeProtocol(dest, receiveProtocol);
		writeProtocol(dest, sendProtocol);
	}

	private static void writeProtocol(Parcel dest, Protocol p) {
		// A leading 0 or 1 marks whether a protocol follows. A null protocol therefore takes a
		// single int, and readProtocol can return null without reading further.
		dest.writeInt(p == null ? 0 : 1);
		if (p != null) {
			dest.writeString(p.name);
			dest.writeString(p.host);
			dest.writeString(p.port);
			dest.writeInt(p.ssl ? 1 : 0);
		}
	}

	private static Protocol readProtocol(Parcel in) {
		if (in.readInt() == 0) {
			return null;
		}
		// Java evaluates arguments left to right, so the three readString calls take name, host
		// and port in the order writeProtocol wrote them.
		return new Protocol(in.readString(), in.readString(), in.readString(), in.readInt() == 1);
	}

	public static final Creator<Addresser> CREATOR = new Creator<Addresser>() {
		@Override
		public Addresser createFromParcel(Parcel in) {
			Addresser a = new Addresser(in.readString(), in.readString());
			a.name = in.readString();
			a.isDeleteFromServer = in.readInt() == 1;
			a.receiveProtocol = readProtocol(in);
			a.sendProtocol = readProtocol(in);
			return a;
		}

		@Override
		public Addresser[] newArray(int size) {
			return new Addresser[size];
		}
	};
}
