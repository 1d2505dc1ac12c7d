/*
 * Runs PolyPine once under Robolectric and prints its price, unlock and purchasing state, then
 * tries a buy and a restore, printing the error message each one leaves. Logs go to standard
 * output. The main looper is drained after each step so that billing answers posted to it arrive
 * before the next print.
 */
package com.norralia.PolyPine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: the host launches PolyPine, then the native game's calls, printed. */
@RunWith(RobolectricTestRunner.class)
public class PolyPineLauncher {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        PolyPine game = Robolectric.buildActivity(PolyPine.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Price: " + game.getLocalizedFullGamePrice());
        System.out.println("Unlocked: " + game.isFullGameUnlocked());
        System.out.println("Purchasing: " + game.isPurchasingFullGame());

        game.purchaseUnlockFullGame();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Buy: " + game.getFullGamePurchaseErrorMessage());

        game.restoreUnlockFullGamePurchase();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Restore: " + game.getFullGamePurchaseErrorMessage());
    }
}
