/*
 * Carries one purchase record between PurchaseDao and the Amazon purchase code: a uid, the
 * Appstore receipt's sku, id, date and type, the store user id, a status, and created and updated
 * stamps. All are strings apart from the int id and the status enum. It is a plain holder: setters
 * accept any value, null included, and nothing is checked.
 */
package jp.weltedex.e47a146.amazon.iap;

/**
 * A row of the <code>purchase</code> table of receipts.db, as PurchaseDao reads it.
 */
public class Purchase {

    private int id;
    private String uid;
    private String sku;
    private String purchaseDate;
    private String itemType;
    private String receiptId;
    private String userId;
    /**
     * AmazonTest expects PAID while the backend grant has not gone through and FULFILLED once it
     * has.
     */
    private PurchaseDao.PurchaseStatus status;
    private String created;
    private String updated;

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PurchaseDao.PurchaseStatus getStatus() {
        return status;
    }

    public void setStatus(PurchaseDao.PurchaseStatus status) {
        this.status = status;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
