/*
 * Builds one Openpay client from the merchant id, the API key and the production flag, and
 * getOpenpay returns that same instance every time.
 */
package com.it.taxiseguro.utils;

import mx.openpay.android.Openpay;

public class OpenPayApp {
	private Openpay openpay;

	public OpenPayApp(String merchantId, String apiKey, boolean productionMode) {
		openpay = new Openpay(merchantId, apiKey, productionMode);
	}

	public Openpay getOpenpay() {
		return openpay;
	}
}
