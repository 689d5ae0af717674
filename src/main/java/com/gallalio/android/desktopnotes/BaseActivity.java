/*
 * Base screen for RecActivity and RecordingListActivity; each creation starts one banner load, and
 * AdLoadListener receives its result.
 */
package com.gallalio.android.desktopnotes;

import android.app.Activity;
import android.os.Bundle;

import com.miui.zeus.mimo.sdk.BannerAd;

/**
 * Screen with a banner. Once the subclass has set its content view, the banner is loaded, and
 * AdLoadListener shows it in ad_banner_container.
 */
public class BaseActivity extends Activity {
    BannerAd adManager;

    /**
     * A new BannerAd is made on every creation, so a recreated screen loads its banner again.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        adManager = new BannerAd();
        adManager.loadAd(getString(R.string.banner_tag_id), new AdLoadListener(this));
    }
}
