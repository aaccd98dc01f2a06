package com.obterex.googleiap;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases owned and not yet consumed, as an inventory query found them.
 */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
