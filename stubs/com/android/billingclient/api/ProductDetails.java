/* Stand-in for Google Play Billing and the Play Store's billing service (see README). */
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

public final class ProductDetails {
    final String productId;
    final String productType;
    private final List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList;

    ProductDetails(String productId, String productType, List<OneTimePurchaseOfferDetails> offers) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetailsList = offers;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimePurchaseOfferDetailsList;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String formattedPrice;
        private final String offerToken;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String currencyCode, String offerToken) {
            this.priceAmountMicros = priceAmountMicros;
            // Formats with the JVM's default locale, whereas Play supplies the formatted price
            // from the store.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currencyCode));
            this.formattedPrice = format.format(BigDecimal.valueOf(priceAmountMicros, 6));
            this.offerToken = offerToken;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
