package jp.oblenex.gomanetsu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and prints the URL its web view shows:
 * mvn -B test -Dtest=AppLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    @Test
    public void launch() {
        bindBilling(new BillingStandIn());
        AppHost host = AppHost.start(null);
        System.out.println("Showing " + host.webView.getUrl());
    }

    /**
     * Binds that billing stand-in for the intent Purchase binds the store's billing service with.
     */
    public static void bindBilling(BillingStandIn billing) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }
}
