/* Stand-in for Google Play Billing and the Play Store's billing service (see README). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    // Every listener is answered later on the main thread, as Play's are.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The argument is ignored, and build() requires neither this call nor a listener, both of
         * which Play's builder checks for.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Connection depends only on whether the catalogue file is found, and
        // onBillingServiceDisconnected is never called.
        connected = PlayStore.loadCatalogue() != null;
        BillingResult result = connected
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                        "The store's catalogue " + PlayStore.catalogue + " is not on the class path.");
        mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    // The store's catalogue as it is now, or null while not connected.
    private Map<String, ProductDetails> catalogue() {
        return connected ? PlayStore.loadCatalogue() : null;
    }

    private static BillingResult answer(Map<String, ProductDetails> catalogue) {
        return catalogue != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the billing service.");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Map<String, ProductDetails> products = catalogue();
        List<ProductDetails> found = new ArrayList<>();
        if (products != null) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = products.get(product.productId);
                if (details != null && details.productType.equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        BillingResult result = answer(products);
        mainHandler.post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        Map<String, ProductDetails> products = catalogue();
        List<Purchase> held = new ArrayList<>();
        if (products != null) {
            for (Purchase purchase : PlayStore.purchases) {
                ProductDetails details = products.get(purchase.getProducts().get(0));
                if (details != null && details.productType.equals(params.productType)) {
                    held.add(purchase);
                }
            }
        }
        BillingResult result = answer(products);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, held));
    }

    /**
     * No billing screen is shown and no payment is ever taken: only an owned product or an ERROR
     * answer is posted, each with a null purchase list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        BillingResult outcome = PlayStore.holds(productId)
                ? new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "The account already owns " + productId + ".")
                : new BillingResult(BillingResponseCode.ERROR, "No payment was taken: this billing stand-in sells nothing.");
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Any purchase with a matching token is acknowledged whatever its state.
        mainHandler.post(() -> {
            BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED,
                    "The store holds no purchase with that token.");
            for (Purchase purchase : PlayStore.purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledge();
                    result = new BillingResult(BillingResponseCode.OK, "");
                }
            }
            listener.onAcknowledgePurchaseResponse(result);
        });
    }
}
