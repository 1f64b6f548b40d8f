/*
 * Runs the AdColony interstitial, rewarded-video and banner adapters through one request and one
 * show each, with no real ad SDK: the AdColony classes here answer every request at once. Each
 * callback writes a line to received, and requestCallback keeps the latest response in response. A
 * show must therefore come straight after its own request, because it is handed whatever response
 * that field holds. The expected log has three answered requests and a single "shown" line for the
 * banner, so the test expects no show callback from the two full-screen adapters. A second test
 * checks that a response from another network is refused with an error message.
 */
package ir.tapsell.plus.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.AdNetworkErrorResult;
import core.AdNetworkResponse;
import core.AdNetworkSuccessResult;
import core.AdRequestCallback2;
import core.AdShowCallback;
import ir.tapsell.plus.TapsellPlusBannerType;
import ir.tapsell.plus.model.request.GeneralAdRequestParams;
import ir.tapsell.plus.model.request.StandardBannerAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkShowParams;
import ir.tapsell.plus.model.show.AdNetworkStandardShowParams;

// Does the ad SDK's part for the AdColony adapters and prints what each callback receives:
// mvn -B -q -o test -Dtest=AdColonyNetworksTest
@RunWith(RobolectricTestRunner.class)
public class AdColonyNetworksTest {
    /**
     * Callback lines in arrival order; the assertions compare this whole list, so any extra or
     * missing callback fails the test.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Overwritten by every answered request and read by the following assertion and show call.
     */
    private AdNetworkResponse response;

    /**
     * Records only the class of each response, so the expected log stays the same whatever the
     * zone.
     */
    private final AdRequestCallback2 requestCallback = new AdRequestCallback2() {
        public void onResponse(AdNetworkResponse adResponse) {
            response = adResponse;
            received.add("request answered: " + adResponse.getClass().getSimpleName());
        }

        public void onError(AdNetworkErrorResult error) {
            received.add("request error: " + error.message);
        }
    };

    /**
     * Logs the zone id of each shown or rewarded result, and the message of each show error.
     */
    private final AdShowCallback showCallback = new AdShowCallback() {
        public void onShown(AdNetworkSuccessResult result) {
            received.add("shown in zone " + result.zoneId);
        }

        public void onRewarded(AdNetworkSuccessResult result) {
            received.add("rewarded in zone " + result.zoneId);
        }

        public void onError(AdNetworkErrorResult error) {
            received.add("show error: " + error.message);
        }
    };

    @Test
    public void eachNetworkRequestsThenShowsItsAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AdColonyInterstitialNetwork interstitial = new AdColonyInterstitialNetwork();
        interstitial.requestAd(new GeneralAdRequestParams(activity, "interstitial-zone"), requestCallback);
        // Asserted straight after requestAd with no looper idling, which works only because the
        // AdColony request listener is called before requestInterstitial returns.
        assertNotNull(((AdColonyAdResponse) response).getInterstitial());
        interstitial.showAd(new AdNetworkShowParams("interstitial-zone", response, showCallback));

        AdColonyRewardedVideoNetwork rewarded = new AdColonyRewardedVideoNetwork();
        rewarded.requestAd(new GeneralAdRequestParams(activity, "rewarded-zone"), requestCallback);
        // The rewarded adapter's response also carries its ad through getInterstitial.
        assertNotNull(((AdColonyAdResponse) response).getInterstitial());
        rewarded.showAd(new AdNetworkShowParams("rewarded-zone", response, showCallback));

        AdColonyBannerNetwork banner = new AdColonyBannerNetwork();
        FrameLayout container = new FrameLayout(activity);
        // BANNER_320x50 is the only type BannerSizeMapper turns into an AdColony size; any other
        // type gets null.
        banner.requestAd(new StandardBannerAdRequestParams(activity, "banner-zone", TapsellPlusBannerType.BANNER_320x50), requestCallback);
        banner.showAd(new AdNetworkStandardShowParams("banner-zone", response, container, showCallback));
        // The show must place the response's banner view as the container's first child.
        assertSame(((AdColonyAdResponse) response).getBannerView(), container.getChildAt(0));

        // Printed so the mvn command in the class comment shows what each callback received.
        received.forEach(System.out::println);
        assertEquals(Arrays.asList(
                "request answered: AdColonyAdResponse",
                "request answered: AdColonyAdResponse",
                "request answered: AdColonyAdResponse",
                "shown in zone banner-zone"), received);
    }

    @Test
    public void showingAResponseOfAnotherNetworkReportsTheError() {
        // An anonymous AdNetworkResponse that is not an AdColonyAdResponse, used to reach the
        // adapter's type check.
        AdNetworkResponse otherNetworkResponse = new AdNetworkResponse("other") {
        };
        new AdColonyInterstitialNetwork().showAd(new AdNetworkShowParams("zone", otherNetworkResponse, showCallback));
        received.forEach(System.out::println);
        // Only the error line is expected, with this exact message, and no shown callback.
        assertEquals(Arrays.asList("show error: The Ad Response Is Not Instance of AD_COLONY"), received);
    }
}
