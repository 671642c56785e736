/*
 * Holds one printer record (database id, address, name, type, connection, location and a default
 * flag) and carries it between Android components through a Parcel or copies it with clone. The
 * constructor and setters trim their text, so a null argument throws NullPointerException.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because a
 * Parcel is read back strictly in the order it was written.
 */
package com.garrinex.shopee;

import android.os.Parcel;
import android.os.Parcelable;

public final class Printer implements Parcelable, Cloneable {
	
	// Variables
	int id = -1;
	/**
	 * Text fields start as empty strings, so toString and length checks work on an instance made
	 * with the no-argument constructor.
	 */
	String address = "";
	String name = "";
	String type = "";
	String connection = "";
	String location = "";
	boolean isDefault = false;	
	
	// Public constructors
	public Printer() {}
	/**
	 * Parameters come type before connection, but the parcel order puts connection before type. id
	 * is not set here and stays -1.
	 */
	public Printer(String infoAddress, String infoName, String infoType, String infoConnection, String infoLocation) {
		// Store info
		address = infoAddress.trim();
		name = infoName.trim();
		connection = infoConnection.trim();
		type = infoType.trim();
		location = infoLocation.trim();
		isDefault = false;
	}
	
	// Public setters
	public void setAddress(String infoAddress) {address = infoAddress.trim();}
	public void setName(String infoName) {name = infoName.trim();}
	public void setConnection(String infoConnection) {connection = infoConnection.trim();}
	public void setType(String infoType) {type = infoType.trim();}
	public void setLocation(String infoLocation) {location = infoLocation.trim();}
	
	// Utilities object overrides
	@Override
	public String toString() {
		// Return combined string
		return name + " : " + address + " (" + connection + ") -> " + location + " - " + type;
	};
	
	/**
	 * Object.clone copies each field shallowly, which works because the class implements
	 * Cloneable. The String fields are immutable, so sharing them is harmless.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {return super.clone();}
	
	// Parcelable implementation
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order: id, address, name, connection, type, location, then the flag.
		out.writeInt(id);
		out.writeString(address);
		out.writeString(name);
		out.writeString(connection);
		out.writeString(type);
		out.writeString(location);
		// The boolean goes out as 1 or 0. On reading, any nonzero byte means true.
		out.writeByte((byte) (isDefault ? 1 : 0));
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {        
		public Printer createFromParcel(Parcel in) { return new Printer(in);}        
		public Printer[] newArray(int size) {return new Printer[size];}
	};
	
	// Constructor with Parcel
	public Printer(Parcel in) {
		// Values read from a Parcel are not trimmed.
		id = in.readInt();
		address = in.readString();
		name = in.readString();
		connection = in.readString();
		type = in.readString();
		location = in.readString();
		isDefault = in.readByte() != 0;
	}
}
