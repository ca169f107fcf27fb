/*
 * Read-only result of one UrlDAO.post call: the reply's success text, message, trip id and
 * drivers. From post, the driver list is never null, though it may be empty.
 */
package com.it.taxiseguro.dto;

import java.util.List;

public class ResultDTO {
	private String success, message, tripId;
	private List<DriverDTO> driverList;

	public ResultDTO(String success, String message, String tripId, List<DriverDTO> driverList) {
		this.success = success;
		this.message = message;
		this.tripId = tripId;
		this.driverList = driverList;
	}

	public String getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public String getTripId() {
		return tripId;
	}

	public List<DriverDTO> getDriverList() {
		return driverList;
	}
}
