/*
 * Checks that AdController's BannerLoadDispatcher passes banner load successes and failures on to
 * the controller's BannerListener, in call order.
 */
package com.ironsource.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ironsource.sdk.data.LoadedBanner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.rendano.splash.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class BannerLoadTaskTest {

  @Test
  public void bannerLoadResultsReachTheBannerListener() {
    final List<Object> heard = new ArrayList<>();
    // The listener writes placement, then banner or reason, into one list so both content and
    // order can be checked.
    AdController controller = new AdController(new AdController.BannerListener() {
      public void onBannerLoadSuccess(String placementId, LoadedBanner banner) {
        heard.add(placementId);
        heard.add(banner);
      }
      public void onBannerLoadFail(String placementId, String reason) {
        heard.add(placementId);
        heard.add(reason);
      }
    });
    // BannerLoadDispatcher is an inner class, so it is created from the controller instance.
    AdController.BannerLoadDispatcher dispatcher = controller.new BannerLoadDispatcher();
    LoadedBanner banner = new LoadedBanner();
    dispatcher.onBannerLoadSuccess("top", banner);
    dispatcher.onBannerLoadFail("bottom", "no fill");
    dispatcher.onBannerLoadFail("side", null);
    // The results are checked only after GameHarness.idle has run.
    GameHarness.idle();
    assertEquals("top", heard.get(0));
    assertSame(banner, heard.get(1));
    // A null failure reason reaches the listener as a fixed error text, while a given reason
    // passes unchanged.
    assertEquals(List.of("bottom", "no fill", "side", "We're sorry, some error occurred. we will investigate it"),
        heard.subList(2, 6));
  }
}
