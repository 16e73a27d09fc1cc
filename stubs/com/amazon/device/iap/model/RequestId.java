/* Stand-in for Amazon's in-app purchasing SDK: the id of a request to the Appstore. */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
