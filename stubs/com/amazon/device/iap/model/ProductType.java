/* Stand-in for Amazon's in-app purchasing SDK: the product type that the project handles. */
package com.amazon.device.iap.model;

/**
 * Amazon's SDK also has ENTITLED and SUBSCRIPTION.
 */
public enum ProductType { CONSUMABLE }
