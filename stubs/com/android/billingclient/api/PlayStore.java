/*
 * Stand-in for Google Play Billing and the Play Store's billing service (see README): the store
 * itself, in process. Its catalogue is the data file play-catalogue.txt on the class path. It
 * takes no payment, so only code among the tests ever puts a purchase into it.
 */
package com.android.billingclient.api;

import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class PlayStore {
    static final String CATALOGUE = "play-catalogue.txt";
    // The class-path file read as the catalogue; a name with no file leaves the store without one.
    static volatile String catalogue = CATALOGUE;
    static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    private PlayStore() {}

    // The catalogue's products by id, or null when its file is not on the class path.
    static Map<String, ProductDetails> loadCatalogue() {
        InputStream in = PlayStore.class.getClassLoader().getResourceAsStream(catalogue);
        if (in == null) {
            return null;
        }
        Map<String, ProductDetails> products = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                    continue;
                }
                List<OneTimePurchaseOfferDetails> offers = new ArrayList<>();
                for (int i = 2; i < fields.length; i++) {
                    String[] price = fields[i].split(":");
                    offers.add(new OneTimePurchaseOfferDetails(Long.parseLong(price[0]), price[1],
                            fields[0] + ":offer" + (i - 1)));
                }
                products.put(fields[0], new ProductDetails(fields[0], fields[1], offers));
            }
        } catch (IOException e) {
            return null;
        }
        return products;
    }

    static boolean holds(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }
}
