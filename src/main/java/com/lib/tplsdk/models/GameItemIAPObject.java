/*
 * Immutable record: the constructor sets all seven final fields once and the getters only read
 * them, so one instance describes one purchase for its whole life.
 */
package com.lib.tplsdk.models;

/**
 * One in-app purchase as GameSDK.payment sends it to the IAP server.
 */
public class GameItemIAPObject {
    private final String productCode, characterName, orderId, receiptData, serverCode, client_version;
    private final boolean isReview;

    /**
     * Arguments are stored as given and none is checked, so a null here comes back unchanged from
     * its getter.
     */
    public GameItemIAPObject(String productCode, String characterName, String orderId, String receiptData,
                             String serverCode, String client_version, boolean isReview) {
        this.productCode = productCode;
        this.characterName = characterName;
        this.orderId = orderId;
        this.receiptData = receiptData;
        this.serverCode = serverCode;
        this.client_version = client_version;
        this.isReview = isReview;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getCharacterName() {
        return characterName;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getReceiptData() {
        return receiptData;
    }

    public String getServerCode() {
        return serverCode;
    }

    public String getClient_version() {
        return client_version;
    }

    /**
     * The flag is read through getIsReview, not an is-prefixed accessor.
     */
    public boolean getIsReview() {
        return isReview;
    }
}
