package com.android.billingclient.api;

/** The tests' hold on the billing stand-in's store; only here is a paid purchase put into it. */
public final class PlayStoreControl {
    private PlayStoreControl() {}

    /** No purchases, and the shipped catalogue. */
    public static void reset() {
        PlayStore.purchases.clear();
        PlayStore.catalogue = PlayStore.CATALOGUE;
    }

    public static void useCatalogue(String resource) {
        PlayStore.catalogue = resource;
    }

    public static Purchase hold(int purchaseState) {
        Purchase purchase = new Purchase("com.norralia.polypine_full_game",
                "token-" + PlayStore.purchases.size(), purchaseState);
        PlayStore.purchases.add(purchase);
        return purchase;
    }
}
