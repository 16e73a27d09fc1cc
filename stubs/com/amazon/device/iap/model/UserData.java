/* Stand-in for Amazon's in-app purchasing SDK: the Appstore user. */
package com.amazon.device.iap.model;

/**
 * Amazon's also carries the marketplace.
 */
public final class UserData {

    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "UserData(userId: " + userId + ")";
    }
}
