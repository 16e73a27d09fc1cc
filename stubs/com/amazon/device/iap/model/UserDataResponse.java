/* Stand-in for Amazon's in-app purchasing SDK: the answer to getUserData. */
package com.amazon.device.iap.model;

/**
 * Amazon's also has a request id and status.
 */
public final class UserDataResponse {

    private final UserData userData;

    public UserDataResponse(UserData userData) {
        this.userData = userData;
    }

    public UserData getUserData() {
        return userData;
    }
}
