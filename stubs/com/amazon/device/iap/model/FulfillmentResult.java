/* Stand-in for Amazon's in-app purchasing SDK: the fulfillment that the project reports. */
package com.amazon.device.iap.model;

/**
 * Amazon's SDK also has UNAVAILABLE.
 */
public enum FulfillmentResult { FULFILLED }
