/* Stand-in for Amazon's in-app purchasing SDK: the answer to purchase. */
package com.amazon.device.iap.model;

public final class PurchaseResponse {

    /**
     * Only two statuses; Amazon's SDK also has INVALID_SKU, ALREADY_PURCHASED and NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
