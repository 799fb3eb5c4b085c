// Stand-in for the in-app billing helper's inventory: the purchases the store says this device owns.
package util;

import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> m_purchases;

	Inventory(Map<String, Purchase> purchases) {
		m_purchases = purchases;
	}

	public Purchase getPurchase(String sku) {
		return m_purchases.get(sku);
	}
}
