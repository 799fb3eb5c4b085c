package util;

/** Test code alone makes the billing stand-in's store pay; main code can't reach its state. */
public class PaidStore {

	public static void pay(boolean pays) {
		IabHelper.s_storePays = pays;
	}

	public static void own(String sku) {
		IabHelper.s_owned.put(sku, new Purchase(sku));
	}

	public static void reset() {
		IabHelper.s_storePays = false;
		IabHelper.s_owned.clear();
	}
}
