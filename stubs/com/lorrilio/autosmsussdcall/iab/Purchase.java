package com.lorrilio.autosmsussdcall.iab;

/**
 * Part of the billing stand-in: one completed purchase. The stand-in completes none.
 */
public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
