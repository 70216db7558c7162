/*
 * Serializable record of one store purchase with plain getters and setters. Nothing is validated
 * or derived, and toString prints a subset of fields for logs.
 */
package com.netease.ntunisdk.util;

import java.io.Serializable;

/**
 * Google Play 的购买记录，保存在本地文件中（已检查订单），直到游戏确认发货后移除
 */
public class Purchase implements Serializable {
    /**
     * A fixed serialVersionUID lets earlier stored instances still deserialize after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1L;

    // 订单号（obfuscatedProfileId）
    private String developerPayload;
    // 角色id（obfuscatedAccountId）
    private String accountId;
    // Google Play 订单号
    private String orderId;
    /**
     * The purchase as raw JSON text, stored alongside the separate fields.
     */
    private String originalJson;
    private String packageName;
    /**
     * State code as an int, stored as given.
     */
    private int purchaseState;
    private long purchaseTime;
    private String signature;
    private String sku;
    /**
     * Purchase token; BillingManager's consume and acknowledge calls take such a token.
     */
    private String token;
    private boolean acknowledged;
    /**
     * Only meaningful for subscriptions.
     */
    private boolean autoRenewing;

    /**
     * Each setter changes only its own field.
     */
    public String getDeveloperPayload() { return developerPayload; }
    public void setDeveloperPayload(String developerPayload) { this.developerPayload = developerPayload; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getOriginalJson() { return originalJson; }
    public void setOriginalJson(String originalJson) { this.originalJson = originalJson; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public int getPurchaseState() { return purchaseState; }
    public void setPurchaseState(int purchaseState) { this.purchaseState = purchaseState; }
    public long getPurchaseTime() { return purchaseTime; }
    public void setPurchaseTime(long purchaseTime) { this.purchaseTime = purchaseTime; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getSku() { return sku; }
    public void setSku(String sku) { this.sku = sku; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public boolean isAcknowledged() { return acknowledged; }
    public void setAcknowledged(boolean acknowledged) { this.acknowledged = acknowledged; }
    public boolean isAutoRenewing() { return autoRenewing; }
    public void setAutoRenewing(boolean autoRenewing) { this.autoRenewing = autoRenewing; }

    @Override
    public String toString() {
        // originalJson, signature, packageName, purchaseTime and autoRenewing are left out of the
        // text.
        return "Purchase{sku=" + sku + ", orderId=" + orderId + ", developerPayload=" + developerPayload
                + ", accountId=" + accountId + ", purchaseState=" + purchaseState + ", token=" + token
                + ", acknowledged=" + acknowledged + "}";
    }
}
