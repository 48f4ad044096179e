package com.zenrera.readerx.sqlite;

/**
 * An issue as the server lists it and the database stores it.
 */
public class Book {

    public String productID, productPurchaseID, productName, descriptionText, publishingDate,
            publishingDateString, temporaryPrice, thumbnailURL, documentURL, encodedPassword, purchaseHash,
            skuDetails;
    public boolean purchasedProduct, downloadedProduct, activeProduct, hotProduct, printing, emailing,
            activeWithPrintSubscription, activeWithPurchasedSubscription, isAvailableAsBackIssue,
            isPurchasedAsBackIssue;
    public long fileSize;
}
