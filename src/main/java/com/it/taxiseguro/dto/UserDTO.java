/*
 * Read-only passenger record from AppSession.getUser, holding the id, the userGcmRegId value and
 * the userDesitioCredit value, all as strings.
 */
package com.it.taxiseguro.dto;

public class UserDTO {
	private String userId, userGcmRegId, userDesitioCredit;

	public UserDTO(String userId, String userGcmRegId, String userDesitioCredit) {
		this.userId = userId;
		this.userGcmRegId = userGcmRegId;
		this.userDesitioCredit = userDesitioCredit;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserGcmRegId() {
		return userGcmRegId;
	}

	public String getUserDesitioCredit() {
		return userDesitioCredit;
	}
}
