/*
 * Manages one interstitial ad and one banner ad. loadInterstitial must run first. It creates the
 * interstitial, attaches a listener that preloads a fresh ad after each close, and starts the
 * first load. Before that, requestInterstitial and showInterstitial do nothing. showInterstitial
 * displays a loaded ad or else starts another load, and reloadPending limits automatic retries
 * after failed loads. addBanner places a banner in the given container, which stays hidden until
 * an ad arrives, and destroyBanner releases it.
 */
package com.weldavo.flashlight.controller

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

class AdMobManager(private val context: Context) {
    private var interstitialAd: InterstitialAd? = null
    private var adView: AdView? = null
    private var reloadPending = false

    fun loadInterstitial() {
        interstitialAd = InterstitialAd(context)
        
        interstitialAd?.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID")
        interstitialAd?.setAdListener(object : AdListener() {
            // Loading the next ad as soon as one closes lets a later showInterstitial display it
            // at once.
            override fun onAdClosed() {
                super.onAdClosed()
                requestInterstitial()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)

                // Retry a failed load only once until the next successful show
                if(!reloadPending) {
                    Log.e("AdMobManager", "RELOAD ADS")
                    reloadPending = true
                    requestInterstitial()
                }
            }
        })

        requestInterstitial()
    }

    fun addBanner(bannerView: ViewGroup) {
        adView = AdView(context)

        // The container stays GONE so an empty slot takes no space if no ad ever loads. onAdLoaded
        // below makes it visible.
        bannerView.visibility = View.GONE
        bannerView.addView(adView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        adView?.adSize = AdSize.SMART_BANNER

        adView?.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
        
        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                bannerView.visibility = View.VISIBLE
            }
        }

        val adRequest = AdRequest.Builder()
                .addTestDevice("")
                .build()
        adView?.loadAd(adRequest)
    }

    fun requestInterstitial(){
        val adRequest = AdRequest.Builder()
                .addTestDevice("")
                .build()
        interstitialAd?.loadAd(adRequest)
    }

    /**
     * Does nothing if addBanner was never called.
     */
    fun destroyBanner() {
        adView?.destroy()
    }

    fun showInterstitial() {
        val isLoaded = interstitialAd != null && interstitialAd?.isLoaded == true

        if(isLoaded) {
            // Clearing the flag re-arms the single automatic retry for the next failed load.
            reloadPending = false
            interstitialAd?.show()
        } else {
            // Nothing is shown now, but a later call may find this ad loaded.
            requestInterstitial()
        }
    }
}
