package com.norralia.PolyPine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.support.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.libsdl.app.SDLActivity;

public class PolyPine extends SDLActivity {
    private BillingManager billingManager;

    // Thread-safe: posts termination to the UI thread before calling
    // finish()/System.exit().
    public void exitApp() {
        runOnUiThread(() -> {
            finish();
            System.exit(0);
        });
    }

    public String getFullGamePurchaseErrorMessage() {
        return billingManager.getFullGamePurchaseErrorMessage();
    }

    @Override
    protected String[] getLibraries() {
        return new String[]{
            "SDL2",
            "PolyPine"
        };
    }

    public String getLocalizedFullGamePrice() {
        return billingManager.getLocalizedFullGamePrice();
    }

    public boolean isFullGameUnlocked() {
        return billingManager.isFullGameUnlocked();
    }

    public boolean isPurchasingFullGame() {
        return billingManager.isPurchasingFullGame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Main.ServiceStart(this);
        super.onCreate(savedInstanceState);
        billingManager = new BillingManager(this, getContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (billingManager != null) {
            billingManager.queryPurchases();
            billingManager.ensureProductDetailsLoaded();
        }
    }

    public void purchaseUnlockFullGame() {
        billingManager.purchaseUnlockFullGame();
    }

    // Implemented in native code; update the native side's unlock state.
    public static native void setIsGameUnlockedToFalse();
    public static native void setIsGameUnlockedToTrue();

    public void restoreUnlockFullGamePurchase() {
        billingManager.restoreUnlockFullGamePurchase();
    }

    // Owns the Billing Client lifecycle: connection, state tracking, and purchase flow.
    public class BillingManager implements PurchasesUpdatedListener {
        private static final String FULL_GAME_PRODUCT_ID = "com.norralia.polypine_full_game";
        private static final String TAG = "BillingManager";

        // Retry backoff for billing-client reconnects and product-detail
        // queries. Two seconds initial, doubling up to 60s.
        private static final long INITIAL_RETRY_DELAY_MS = 2000L;
        private static final long MAX_RETRY_DELAY_MS = 60000L;

        private final Activity activity;
        private final BillingClient billingClient;
        // Written from billing callbacks and read from other threads; use
        // AtomicBoolean for visibility, not just atomicity.
        private final AtomicBoolean isFullGameUnlocked = new AtomicBoolean(false);
        private final AtomicReference<String> localizedFullGamePrice = new AtomicReference<>("");
        private final AtomicReference<String> fullGamePurchaseErrorMessage = new AtomicReference<>("");
        private final AtomicBoolean isPurchasingFullGame = new AtomicBoolean(false);
        private final AtomicBoolean productDetailsQueryInFlight = new AtomicBoolean(false);
        // Dedupes acknowledgePurchase() calls. Both queryPurchasesAsync and the
        // SUCCESS branch of onPurchasesUpdated land in handlePurchase(), and
        // each would fire its own ack async call. Without this guard a single
        // purchase could trigger two ack calls.
        // ConcurrentHashMap.newKeySet() gives us a thread-safe set.
        private final Set<String> acknowledgingTokens = ConcurrentHashMap.newKeySet();
        // Retries of failed billing-client and product-detail operations run on
        // the main looper.
        private final Handler retryHandler = new Handler(Looper.getMainLooper());
        private volatile long setupRetryDelayMs = INITIAL_RETRY_DELAY_MS;
        private volatile long productDetailsRetryDelayMs = INITIAL_RETRY_DELAY_MS;
        // Guards against scheduling multiple concurrent product-detail retries; only one
        // in-flight retry runnable is allowed at a time. Reset when the runnable fires.
        private volatile boolean productDetailsRetryScheduled = false;
        // Single in-flight billing-setup retry runnable. Without this, every listener
        // invocation that reports a failure would schedule another reconnect.
        private Runnable pendingSetupRetry = null;
        private volatile ProductDetails fullGameProductDetails;
        private volatile ProductDetails.OneTimePurchaseOfferDetails fullGameOfferDetails;

        private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected. Auto-reconnect will retry.");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (pendingSetupRetry != null) {
                    retryHandler.removeCallbacks(pendingSetupRetry);
                    pendingSetupRetry = null;
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing client setup finished.");
                    setupRetryDelayMs = INITIAL_RETRY_DELAY_MS;
                    queryProductDetails();
                    queryPurchases();
                    return;
                }

                long delay = setupRetryDelayMs;
                Log.e(TAG, "Billing client setup failed with response code: " +
                        billingResult.getResponseCode() + ". Retrying in " + delay + "ms.");
                setupRetryDelayMs = Math.min(delay * 2, MAX_RETRY_DELAY_MS);
                pendingSetupRetry = () -> {
                    // Clear the slot BEFORE the startConnection call so a listener
                    // invocation triggered by that call can re-schedule into the
                    // slot without being clobbered.
                    pendingSetupRetry = null;
                    billingClient.startConnection(billingClientStateListener);
                };
                retryHandler.postDelayed(pendingSetupRetry, delay);
            }
        };

        public BillingManager(Activity activity, Context applicationContext) {
            this.activity = activity;
            billingClient = BillingClient.newBuilder(applicationContext)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .enableAutoServiceReconnection()
                    .build();
            connectToGooglePlay();
        }

        private void handlePurchase(Purchase purchase) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                isFullGameUnlocked.set(true);
                PolyPine.setIsGameUnlockedToTrue();

                if (!purchase.isAcknowledged()) {
                    String token = purchase.getPurchaseToken();
                    // Skip if an ack for this token is already in flight; see
                    // the acknowledgingTokens field comment above.
                    if (!acknowledgingTokens.add(token)) {
                        Log.d(TAG, "Acknowledge already in flight for purchase token; skipping.");
                        return;
                    }
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        // On success the token stays in acknowledgingTokens so later
                        // queryPurchasesAsync responses do not fire a duplicate ack.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Error acknowledging purchase: " + billingResult.getDebugMessage());
                            acknowledgingTokens.remove(token);
                        }
                    });
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "Purchase is pending.");
            }
        }

        // Schedule a single delayed re-query of product details. Safe to call from any thread.
        // No-op if a retry is already scheduled.
        private void scheduleProductDetailsRetry(String reason) {
            if (productDetailsRetryScheduled) {
                return;
            }
            productDetailsRetryScheduled = true;

            long delay = productDetailsRetryDelayMs;
            Log.e(TAG, "queryProductDetails failed (" + reason + "). Retrying in " + delay + "ms.");
            productDetailsRetryDelayMs = Math.min(delay * 2, MAX_RETRY_DELAY_MS);

            retryHandler.postDelayed(() -> {
                // Allow the next retry to be scheduled.
                productDetailsRetryScheduled = false;
                // Only re-query if something is still missing. If both the
                // product details AND the offer details are present by the
                // time the timer fires, another query already filled them.
                if (fullGameProductDetails != null && fullGameOfferDetails != null) {
                    return;
                }
                queryProductDetails();
            }, delay);
        }

        void connectToGooglePlay() {
            billingClient.startConnection(billingClientStateListener);
        }

        public void ensureProductDetailsLoaded() {
            if (fullGameProductDetails != null && fullGameOfferDetails != null) {
                return;
            }
            // Snap to short cadence on explicit request: prior failures or
            // elevated backoff are no longer relevant.
            productDetailsRetryDelayMs = INITIAL_RETRY_DELAY_MS;
            queryProductDetails();
        }

        public String getFullGamePurchaseErrorMessage() {
            return fullGamePurchaseErrorMessage.get();
        }

        public String getLocalizedFullGamePrice() {
            return localizedFullGamePrice.get();
        }

        public boolean isFullGameUnlocked() {
            return isFullGameUnlocked.get();
        }

        public boolean isPurchasingFullGame() {
            return isPurchasingFullGame.get();
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // Every branch of this listener ends the in-flight purchase flow, so reset the
            // flag once here rather than in each branch.
            isPurchasingFullGame.set(false);

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d(TAG, "User canceled the purchase.");
            } else if (result.getResponseCode() == 7) { // ITEM_ALREADY_OWNED
                // Already owned: unlock immediately.
                isFullGameUnlocked.set(true);
                PolyPine.setIsGameUnlockedToTrue();
            } else {
                fullGamePurchaseErrorMessage.set("Error: " + result.getDebugMessage());
                Log.e(TAG, "Purchase failed with error: " + result.getDebugMessage());
            }
        }

        public void purchaseUnlockFullGame() {
            // Entry log for diagnostics.
            Log.i(TAG, "purchaseUnlockFullGame() called. isFullGameUnlocked=" + isFullGameUnlocked.get()
                    + " isPurchasingFullGame=" + isPurchasingFullGame.get());

            if (fullGameProductDetails != null && fullGameOfferDetails != null) {
                isPurchasingFullGame.set(true);
                fullGamePurchaseErrorMessage.set("");
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(fullGameProductDetails)
                                .setOfferToken(fullGameOfferDetails.getOfferToken())
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                Log.i(TAG, "About to call launchBillingFlow().");
                BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                Log.i(TAG, "launchBillingFlow() returned code=" + launchResult.getResponseCode()
                        + " debug=" + launchResult.getDebugMessage());
            } else {
                fullGamePurchaseErrorMessage.set("Product not found.");
                Log.e(TAG, "Cannot initiate purchase, product details not loaded.");
            }
        }

        void queryProductDetails() {
            // Drop concurrent callers while a query is already in flight.
            if (!productDetailsQueryInFlight.compareAndSet(false, true)) {
                Log.d(TAG, "queryProductDetails skipped: query already in flight.");
                return;
            }
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(FULL_GAME_PRODUCT_ID)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    productDetailsQueryInFlight.set(false);
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && !productDetailsList.isEmpty()) {

                        // Reset backoff so transient failures don't stick at a high retry interval.
                        productDetailsRetryDelayMs = INITIAL_RETRY_DELAY_MS;

                        fullGameProductDetails = productDetailsList.get(0);
                        List<ProductDetails.OneTimePurchaseOfferDetails> offerDetailsList =
                                fullGameProductDetails.getOneTimePurchaseOfferDetailsList();

                        if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                            // Pick the lowest-priced offer.
                            Log.i(TAG, "Received " + offerDetailsList.size() + " one-time purchase offer(s) for full game.");
                            fullGameOfferDetails = offerDetailsList.get(0);
                            for (int i = 0; i < offerDetailsList.size(); i++) {
                                ProductDetails.OneTimePurchaseOfferDetails o = offerDetailsList.get(i);
                                Log.i(TAG, "  Offer[" + i + "] priceMicros=" + o.getPriceAmountMicros()
                                        + " formatted=" + o.getFormattedPrice()
                                        + " token=" + o.getOfferToken());
                                if (o.getPriceAmountMicros() < fullGameOfferDetails.getPriceAmountMicros()) {
                                    fullGameOfferDetails = o;
                                }
                            }
                            Log.i(TAG, "Selected offer: priceMicros=" + fullGameOfferDetails.getPriceAmountMicros()
                                    + " token=" + fullGameOfferDetails.getOfferToken());
                            localizedFullGamePrice.set(fullGameOfferDetails.getFormattedPrice());
                        } else {
                            scheduleProductDetailsRetry("OK response but offer list empty");
                        }
                    } else {
                        scheduleProductDetailsRetry("response code=" + billingResult.getResponseCode()
                                + " productDetailsList.size=" + productDetailsList.size());
                    }
                }
            });
        }

        void queryPurchases() {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (billingResult, purchases) -> {
                        // Snapshot and reset the in-flight flag; a set flag means the
                        // user asked for a restore.
                        boolean wasRestoring = isPurchasingFullGame.getAndSet(false);

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            boolean fullGameOwned = false;
                            for (Purchase purchase : purchases) {
                                if (purchase.getProducts().contains(FULL_GAME_PRODUCT_ID)) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        handlePurchase(purchase);
                                        fullGameOwned = true;
                                    }
                                }
                            }
                            // Revoke the entitlement if the query no longer returns it
                            // (e.g. a Play Pass lapse).
                            if (!fullGameOwned && isFullGameUnlocked.get()) {
                                Log.i(TAG, "Full game entitlement no longer present; revoking (likely Play Pass lapse).");
                                isFullGameUnlocked.set(false);
                                PolyPine.setIsGameUnlockedToFalse();
                            }
                            // queryPurchases serves both launch and manual restore
                            // (restoreUnlockFullGamePurchase); populate the error
                            // message only when the user explicitly asked for
                            // restore and no Full Game purchase was found.
                            if (wasRestoring && !fullGameOwned) {
                                fullGamePurchaseErrorMessage.set("No previous purchase found on this account.");
                            }
                        } else if (wasRestoring) {
                            fullGamePurchaseErrorMessage.set("Could not contact Google Play (code "
                                    + billingResult.getResponseCode() + ").");
                            Log.e(TAG, "queryPurchases failed: " + billingResult.getDebugMessage());
                        }
                    }
            );
        }

        public void restoreUnlockFullGamePurchase() {
            isPurchasingFullGame.set(true);
            // Clear any previous result before the async queryPurchases
            // populates one.
            fullGamePurchaseErrorMessage.set("");
            queryPurchases();
        }
    }
}
