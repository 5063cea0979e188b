package com.pelreno.game.slot.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.BillingServiceStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Plays the Play Store's part under Robolectric for the billing stand-in: installs it, shows its purchase screen. */
public class PlayStoreHost {
    private static final String PKG = "com.android.vending";
    private static final String BIND = PKG + ".billing.InAppBillingService.BIND";

    public static void install(BillingServiceStandIn standIn) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName service = new ComponentName(PKG, PKG + ".billing.InAppBillingService");
        pm.addServiceIfNotPresent(service);
        // The filter lets an intent with the BIND action resolve to the registered service.
        pm.addIntentFilterForService(service, new IntentFilter(BIND));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage(PKG).setComponent(service), service, standIn);
    }

    /** Shows the purchase screen that launchBillingFlow started from activity, if any, and answers it. */
    public static boolean playPurchaseScreen(Activity activity, BillingServiceStandIn standIn) throws Exception {
        // Taking the intent removes it from the queue, so each screen is answered once and a later
        // call returns false.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null || !new ComponentName(activity, ProxyBillingActivity.class).equals(started.getComponent())) {
            return false;
        }
        // The proxy activity is built from the started intent, as the library launched it, so it
        // can take the result.
        Activity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
        shadowOf(proxy).callOnActivityResult(100, Activity.RESULT_OK, standIn.getPurchaseScreenResult());
        return true;
    }

    /** Runs the main looper, letting the billing library's threads work, until done holds or 10 s pass. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At 20 ms a round this allows roughly 500 rounds; on timeout it returns quietly and
        // callers assert afterwards.
        long end = System.currentTimeMillis() + 10_000;
        // The loop body runs at least once, so even a condition already true gets one looper pass.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
