/*
 * Holds one saved card as three strings set once in the constructor; AppSession builds these from
 * the stored JSON array, and no setter changes them later.
 */
package com.it.taxiseguro.dto;

public class CreditCardDTO {
	private String passengerCardId, passengerCardNo, passengerCardType;

	public CreditCardDTO(String passengerCardId, String passengerCardNo, String passengerCardType) {
		this.passengerCardId = passengerCardId;
		this.passengerCardNo = passengerCardNo;
		this.passengerCardType = passengerCardType;
	}

	public String getPassengerCardId() {
		return passengerCardId;
	}

	public String getPassengerCardNo() {
		return passengerCardNo;
	}

	public String getPassengerCardType() {
		return passengerCardType;
	}
}
