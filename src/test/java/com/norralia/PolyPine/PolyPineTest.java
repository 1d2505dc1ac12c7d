package com.norralia.PolyPine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStoreControl;
import com.android.billingclient.api.Purchase;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The Config installs NativeSide as PolyPine's shadow, so the two static unlock calls land in the
 * recorder instead of running their own bodies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PolyPineTest.NativeSide.class)
public class PolyPineTest {
    private static final String LOWER_PRICE = "$2.99";

    /** Records what the native side is told of the unlock. */
    @Implements(PolyPine.class)
    public static class NativeSide extends ShadowActivity {
        /**
         * Null until PolyPine calls one of the two setters, so a test can tell no call apart from
         * a call with false; it is static, which is why it is reset before each test.
         */
        static Boolean unlocked;

        @Implementation
        protected static void setIsGameUnlockedToTrue() {
            unlocked = true;
        }

        @Implementation
        protected static void setIsGameUnlockedToFalse() {
            unlocked = false;
        }
    }

    /**
     * Kept so that a test can drive later lifecycle steps, such as pause and resume, on the
     * activity it started.
     */
    private ActivityController<PolyPine> controller;

    @Before
    public void emptyStore() {
        PlayStoreControl.reset();
        NativeSide.unlocked = null;
    }

    /**
     * setup() runs create, start and resume, and the idle then delivers whatever billing answers
     * those steps posted, so the returned activity has already heard back from the store.
     */
    private PolyPine start() {
        controller = Robolectric.buildActivity(PolyPine.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock by the given seconds and runs tasks posted with delays up
     * to then; this is how the retry timers are reached.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Counts log entries whose message contains the text, so two identical lines count as two.
     */
    private static long logged(String message) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(message)).count();
    }

    @Test
    public void startLoadsTheLowerOfferLockedWithTheNativeLibrariesNamed() {
        PolyPine game = start();
        assertEquals(LOWER_PRICE, game.getLocalizedFullGamePrice());
        assertFalse(game.isFullGameUnlocked());
        assertEquals("", game.getFullGamePurchaseErrorMessage());
        assertEquals(1, logged("libSDL2.so"));
        assertEquals(1, logged("libPolyPine.so"));
    }

    @Test
    public void productQueryAnsweredWithoutOfferRetriesAfterTwoSeconds() {
        PlayStoreControl.useCatalogue("catalogue-without-products.txt");
        PolyPine game = start();
        assertEquals("", game.getLocalizedFullGamePrice());
        // Putting the shipped catalogue back before the two seconds pass lets the retried query
        // find the offer.
        PlayStoreControl.reset();
        idleFor(2);
        assertEquals(LOWER_PRICE, game.getLocalizedFullGamePrice());
    }

    @Test
    public void unpaidBuyEndsInTheStoreErrorAndStaysLocked() {
        PolyPine game = start();
        game.purchaseUnlockFullGame();
        assertTrue(game.isPurchasingFullGame());
        idle();
        assertFalse(game.isPurchasingFullGame());
        assertEquals("Error: No payment was taken: this billing stand-in sells nothing.",
                game.getFullGamePurchaseErrorMessage());
        assertFalse(game.isFullGameUnlocked());
    }

    @Test
    public void pendingPurchaseStaysLockedUntilBuyFindsItOwned() {
        PlayStoreControl.hold(Purchase.PurchaseState.PENDING);
        PolyPine game = start();
        assertFalse(game.isFullGameUnlocked());
        game.purchaseUnlockFullGame();
        idle();
        assertTrue(game.isFullGameUnlocked());
        assertEquals(Boolean.TRUE, NativeSide.unlocked);
        assertEquals("", game.getFullGamePurchaseErrorMessage());
    }

    @Test
    public void purchaseSeenOnStartAndResumeUnlocksAndIsAcknowledgedOnce() {
        Purchase purchase = PlayStoreControl.hold(Purchase.PurchaseState.PURCHASED);
        PolyPine game = start();
        assertTrue(game.isFullGameUnlocked());
        assertTrue(purchase.isAcknowledged());
        // Start and resume both see the purchase, so exactly one such line means the second
        // sighting found an acknowledgement still pending and did not send another.
        assertEquals(1, logged("Acknowledge already in flight"));
        assertEquals(0, logged("Error acknowledging purchase"));
    }

    @Test
    public void restoreReportsNoPurchaseThenUnlocksAnOwnedOne() {
        PolyPine game = start();
        game.restoreUnlockFullGamePurchase();
        assertTrue(game.isPurchasingFullGame());
        idle();
        assertFalse(game.isPurchasingFullGame());
        assertEquals("No previous purchase found on this account.", game.getFullGamePurchaseErrorMessage());

        // Restore asks the store again, so it finds a purchase added after start.
        PlayStoreControl.hold(Purchase.PurchaseState.PURCHASED);
        game.restoreUnlockFullGamePurchase();
        idle();
        assertTrue(game.isFullGameUnlocked());
        assertEquals("", game.getFullGamePurchaseErrorMessage());
    }

    @Test
    public void resumeRevokesAnUnlockNoLongerOwned() {
        PlayStoreControl.hold(Purchase.PurchaseState.PURCHASED);
        PolyPine game = start();
        assertTrue(game.isFullGameUnlocked());
        // Emptying the store and then cycling pause and resume makes the resume query return no
        // purchase.
        PlayStoreControl.reset();
        controller.pause().resume();
        idle();
        assertFalse(game.isFullGameUnlocked());
        assertEquals(Boolean.FALSE, NativeSide.unlocked);
    }

    @Test
    public void withoutBillingBuyAndRestoreSayWhy() {
        PlayStoreControl.useCatalogue("no-such-catalogue.txt");
        PolyPine game = start();
        game.purchaseUnlockFullGame();
        // Buy reports this without a looper turn.
        assertEquals("Product not found.", game.getFullGamePurchaseErrorMessage());
        game.restoreUnlockFullGamePurchase();
        idle();
        assertEquals("Could not contact Google Play (code -1).", game.getFullGamePurchaseErrorMessage());
    }

    @Test
    public void failedSetupRetriesAfterTwoThenFourSeconds() {
        PlayStoreControl.useCatalogue("no-such-catalogue.txt");
        PolyPine game = start();
        // Setup fails at 0 s and the retry at 2 s fails again. The store is then restored, and the
        // next retry comes 4 s after the last one, so the price is still empty at 4 s and loaded
        // only at 6 s.
        idleFor(2);
        PlayStoreControl.reset();
        idleFor(2);
        assertEquals("", game.getLocalizedFullGamePrice());
        idleFor(2);
        assertEquals(LOWER_PRICE, game.getLocalizedFullGamePrice());
    }

    /** Refuses to end the process and records the status asked for, so the test JVM lives on. */
    @DoNotInstrument
    @SuppressWarnings("removal")
    static class ExitRefused extends SecurityManager {
        /**
         * Null until checkExit runs, then the status that was passed to System.exit.
         */
        Integer status;

        /**
         * Allows every other permission, so installing this manager changes nothing else.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int exitStatus) {
            status = exitStatus;
            // Throwing is what stops System.exit, and the exception travels back out of exitApp.
            throw new SecurityException("exit refused by the test");
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void exitFinishesAndEndsTheProcessWithZero() {
        PolyPine game = start();
        ExitRefused exit = new ExitRefused();
        SecurityManager previous = System.getSecurityManager();
        // On recent JDKs this throws UnsupportedOperationException unless the JVM was started with
        // java.security.manager=allow.
        System.setSecurityManager(exit);
        try {
            game.exitApp();
            fail("exitApp() returned without ending the process");
        } catch (SecurityException expected) {
            assertEquals(Integer.valueOf(0), exit.status);
        } finally {
            // Restored in finally so that later tests run without the refusing manager.
            System.setSecurityManager(previous);
        }
        // finish() is expected to run before the exit call, so the activity is finishing even
        // though the exit was refused.
        assertTrue(game.isFinishing());
    }
}
