/*
 * Turns a scanned QR value into an id and a source number.
 */
package com.kr4.ticketsauce.model.checkin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class TSAQrCodeScan {
	
	private String id;
	private Integer source;
	
	public TSAQrCodeScan(String qrCodeValue) {
		
		try {
			JsonObject jsonObject = new JsonParser().parse(qrCodeValue).getAsJsonObject();
			this.id = jsonObject.get("id").getAsString();
			this.source = jsonObject.get("source").getAsInt();
		} catch (Exception e) {
			this.id = qrCodeValue;
			this.source = 0;
		}
	
		
	}
	
	public TSAQrCodeScan(String id, int source) {
		this.id = id;
		this.source = source;
	}
	
	public String getId() {
		return id;
	}
	
	public Integer getSource() {
		return source;
	}

}
