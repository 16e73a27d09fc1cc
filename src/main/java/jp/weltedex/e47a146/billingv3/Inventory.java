package jp.weltedex.e47a146.billingv3;

import java.util.List;

/**
 * The items that the user owns, as IabHelper.queryInventoryAsync found them.
 */
public class Inventory {

	List<Purchase> mPurchases;

	/**
	 * Keeps the caller's list itself, so later changes to it show here.
	 */
	Inventory(List<Purchase> purchases) {
		mPurchases = purchases;
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
