// Stand-in for the in-app billing helper's purchase: one paid item of the store.
package util;

public class Purchase {

	private final String m_sku;

	Purchase(String sku) {
		m_sku = sku;
	}

	public String getSku() {
		return m_sku;
	}

	@Override
	public String toString() {
		return "Purchase of " + m_sku;
	}
}
