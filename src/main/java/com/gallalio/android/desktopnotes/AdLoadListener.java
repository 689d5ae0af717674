/*
 * Listens for banner ad loading. A failure is only logged as "message@code". On success it finds
 * the activity's banner container and asks the activity's adManager to show the ad there. The
 * interaction listener passed along ignores every callback.
 */
package com.gallalio.android.desktopnotes;

import android.util.Log;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.BannerAd;

class AdLoadListener implements BannerAd.BannerLoadListener {
    final BaseActivity activity;

    AdLoadListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoadFailed(int code, String message) {
        Log.w("LoadFailed", message + "@" + code);
    }

    @Override
    public void onBannerAdLoadSuccess() {
        FrameLayout layout = activity.findViewById(R.id.ad_banner_container);
        // Both adManager and the ad_banner_container view are read only when the load succeeds, so
        // they must exist by then.
        activity.adManager.showAd(layout, new BannerAd.BannerInteractionListener() {
            @Override
            public void onAdShow() {

            }

            @Override
            public void onAdClick() {

            }

            @Override
            public void onAdDismiss() {

            }

            @Override
            public void onRenderFail(int code, String message) {

            }

            @Override
            public void onRenderSuccess() {

            }
        });
    }
}
