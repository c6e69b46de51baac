/*
 * Represents a location chat message that holds an address text plus latitude and longitude.
 * getContent and getBody4Record build the same JSON, with the address as content and both
 * coordinates as strings, so the stored form matches the sent one. SIMPLE encryption passes the
 * JSON text through ChatSDK encryptMessage, while every other type keeps plain JSON.
 */
package com.dramero;

import org.json.JSONObject;

public class LocationMessageBody extends MessageBody 
{
	private Double latitude;
	private Double longitude;
	private String m_locationAddress;

	public LocationMessageBody(String locationAddress, Double latitude, Double longitude) 
	{
		this.m_locationAddress = locationAddress;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * A null latitude or longitude throws on toString and is swallowed, leaving message with only
	 * its type.
	 */
	@Override
	public void getContent(Message.EncryptType type, JSONObject message)
	{
		try
		{
			message.put("type", "MsgBody");
			
			JSONObject json = new JSONObject();
			json.put("type", "LOCATION");
			json.put("content", m_locationAddress);
			json.put("latitude", latitude.toString());
			json.put("longitude", longitude.toString());
			
			if(type == Message.EncryptType.NOENCRYPT)
				message.put("body", json);
			
			if(type == Message.EncryptType.SIMPLE) {
				String msg = json.toString();
				message.put("body", ChatSDK.Instance().encryptMessage(msg));
			} else {
				message.put("body", json);
			}
		}
		catch(Throwable t)
		{
			
		}
	}
	
	/**
	 * Returns an empty string if building fails, as with a null coordinate.
	 */
	@Override
	public String getBody4Record(Message.EncryptType type) 
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("type", "LOCATION");
			json.put("content", m_locationAddress);
			json.put("latitude", latitude.toString());
			json.put("longitude", longitude.toString());
			
			if(type == Message.EncryptType.NOENCRYPT)
				return json.toString();
			
			if(type == Message.EncryptType.SIMPLE) {
				String msg = json.toString();
				return ChatSDK.Instance().encryptMessage(msg);
			} else {
				return json.toString();
			}
		}
		catch(Throwable t)
		{
			
		}
		return "";
	}

	@Override
	public Message.Type getMessageBodyType() 
	{
		return Message.Type.LOCATION;
	}

	public String getAddress() 
	{
		return m_locationAddress;
	}

	public Double getLatitude() 
	{
		return latitude;
	}

	public Double getLongitude() 
	{
		return longitude;
	}
}
