package com.lorrilio.autosmsussdcall.iab;

import java.util.Set;

/**
 * Part of the billing stand-in: the products the user owns.
 */
public class Inventory {
	private final Set<String> owned;

	public Inventory(Set<String> owned) {
		this.owned = owned;
	}

	public boolean hasPurchase(String sku) {
		return owned.contains(sku);
	}
}
