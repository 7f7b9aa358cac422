/*
 * Hosts the music strobe screen, with a strobe graph fragment in the main container and a music
 * player fragment in a sliding-up panel. The activity stays registered with the default EventBus
 * for its whole lifetime, so other code can change or reveal the panel through events. Pressing
 * back collapses an expanded panel first; otherwise it leaves and may show an interstitial.
 * onDestroy sends the music service a close action.
 */
package com.weldavo.flashlight.activity

import android.os.Bundle
import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.weldavo.flashlight.R
import com.weldavo.flashlight.controller.AdMobManager
import com.weldavo.flashlight.event.EventChangePanelState
import com.weldavo.flashlight.event.EventShowPlayer
import com.weldavo.flashlight.fragment.MusicPlayerFragment
import com.weldavo.flashlight.fragment.StrobeGraphFragment
import com.weldavo.flashlight.service.MusicServiceHelper
import com.weldavo.flashlight.util.FlurryUtil
import com.weldavo.flashlight.util.SharedPreferencesUtils
import me.yokeyword.fragmentation.SupportActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MusicStrobeActivity : SupportActivity() {

    private var adMobManager: AdMobManager? = null
    private val slidingLayout: SlidingUpPanelLayout get() = findViewById(R.id.slidingLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_strobe)
        EventBus.getDefault().register(this)
        setupSlidingPanel()
        initAds()
        // Checks for an existing fragment so that a recreated activity, which restores its
        // fragments, does not load a second copy; setupSlidingPanel does the same for the player.
        if (findFragment(StrobeGraphFragment::class.java) == null) {
            loadRootFragment(R.id.musicContainer, StrobeGraphFragment.newInstance())
        }
        FlurryUtil.logEvent("MusicStrobeActivity")
    }

    /**
     * Asks the music service to close and stops receiving events, matching the register call in
     * onCreate.
     */
    override fun onDestroy() {
        adMobManager?.destroyBanner()
        super.onDestroy()
        MusicServiceHelper.sendCloseAction(this)
        EventBus.getDefault().unregister(this)
    }

    private fun setupSlidingPanel() {
        if (findFragment(MusicPlayerFragment::class.java) == null) {
            loadRootFragment(R.id.slidingContainer, MusicPlayerFragment.newInstance(), false, false)
        }
        slidingLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {

            }

            override fun onPanelSlide(panel: View, slideOffset: Float) {
                // Fades the player controls as the panel opens: a closed panel at offset 0 gives
                // alpha 1, and a fully open panel at offset 1 gives alpha 0.
                findFragment(MusicPlayerFragment::class.java).setControlsAlpha(1 - slideOffset)
            }

        })
    }

    private fun initAds() {
        adMobManager = AdMobManager(this)
        adMobManager?.loadInterstitial()
    }

    override fun onBackPressedSupport() {
        if (slidingLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else {
            super.onBackPressedSupport()
            // The exit animation and the ad counter apply only when at most one back-stack entry
            // remains.
            if (supportFragmentManager.backStackEntryCount <= 1) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                // Show an interstitial on every third exit from the screen
                val backCount = SharedPreferencesUtils.getInstance().getInt("back_count") + 1
                // The count is kept in preferences across launches: a stored 2 becomes 3 here and
                // shows the ad, then 3 is saved.
                if (backCount % 3 == 0) adMobManager?.showInterstitial()
                SharedPreferencesUtils.getInstance().putInt("back_count", backCount)
            }
        }
    }

    @Subscribe
    fun onEventChangePanelState(event: EventChangePanelState) {
        slidingLayout.panelState = event.panelState
    }

    @Subscribe
    fun onEventShowPlayer(event: EventShowPlayer?) {
        if (slidingLayout.panelState != SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
    }
}
