package jp.oblenex.gomanetsu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints the URL its web view shows:
 * mvn -B test -Dtest=AppLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    @Test
    public void launch() {
        AppHost host = AppHost.start(null);
        System.out.println("Showing " + host.webView.getUrl());
    }
}
