/*
 * Wraps the web services directory string that AppSession.getUrls reads from preferences.
 */
package com.it.taxiseguro.dto;

public class UrlDTO {
	private String webServicesDirectory;

	public UrlDTO(String webServicesDirectory) {
		this.webServicesDirectory = webServicesDirectory;
	}

	public String getWebServicesDirectory() {
		return webServicesDirectory;
	}
}
