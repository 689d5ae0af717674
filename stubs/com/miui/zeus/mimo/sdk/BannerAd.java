/*
 * Stand-in for the ad SDK's BannerAd, which no package registry serves. It holds only what the app
 * calls, loads nothing from the network and shows a plain "Ad" label in place of a banner.
 */
package com.miui.zeus.mimo.sdk;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerAd {
    public interface BannerLoadListener {
        void onAdLoadFailed(int code, String message);
        void onBannerAdLoadSuccess();
    }

    public interface BannerInteractionListener {
        void onAdShow();
        void onAdClick();
        void onAdDismiss();
        void onRenderFail(int code, String message);
        void onRenderSuccess();
    }

    public void loadAd(String tagId, BannerLoadListener listener) {
        if (tagId == null || tagId.isEmpty()) {
            listener.onAdLoadFailed(-1, "empty tag id");
        } else {
            listener.onBannerAdLoadSuccess();
        }
    }

    public void showAd(ViewGroup container, BannerInteractionListener listener) {
        final TextView label = new TextView(container.getContext());
        label.setText("Ad");
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.LTGRAY);
        container.addView(label);
        listener.onAdShow();
    }
}
