// Stand-in for an Answers purchase event: its fields, for logging.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent {
    private BigDecimal price;
    private Currency currency;
    private String itemName;
    private boolean success;

    public PurchaseEvent putItemPrice(BigDecimal price) {
        // Keeps the price exactly as given, unlike Answers, which records it converted to micros.
        this.price = price;
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        this.currency = currency;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "Purchase " + itemName + " " + price + " " + currency + " success=" + success;
    }
}
