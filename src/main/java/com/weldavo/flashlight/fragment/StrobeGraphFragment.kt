/*
 * Shows a live line chart of frequency values pushed in by MusicStrobePresenter, with a horizontal
 * limit line marking the threshold, and lets the user drag a hidden time bar to move that line by
 * hand. The presenter calls addEntry, updateMaxValue and showLimitLine on this fragment, and reads
 * the time bar and scrubPosition back through the MusicStrobeMvpView methods. Time bar positions
 * sit 20 below chart values, so position p draws the line at p + 20. The presenter is created at
 * the end of setupViews and stopped in onDestroyView. The toolbar opens the music library once
 * storage permission is granted, or sends the app to the home screen.
 */
package com.weldavo.flashlight.fragment

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.material.snackbar.Snackbar
import com.weldavo.flashlight.R
import com.weldavo.flashlight.controller.AdMobManager
import com.weldavo.flashlight.presenter.MusicStrobeMvpView
import com.weldavo.flashlight.presenter.MusicStrobePresenter
import com.weldavo.flashlight.util.FlurryUtil
import com.weldavo.flashlight.util.MyYAxisValueFormatter
import com.weldavo.flashlight.util.PermissionUtil
import com.weldavo.flashlight.util.extension.showToast
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.github.mikephil.charting.charts.LineChart
import me.yokeyword.fragmentation.SupportFragment

class StrobeGraphFragment : SupportFragment(), MusicStrobeMvpView {

    private lateinit var presenter: MusicStrobePresenter
    private var scrubPosition: Long = 0
    /**
     * Each view property calls findViewById on every access, and requireView throws if used before
     * onCreateView or after onDestroyView.
     */
    private val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
    private val lineChart: LineChart get() = requireView().findViewById(R.id.lineChart)
    private val manualAdjustBtn: LinearLayout get() = requireView().findViewById(R.id.manualAdjustBtn)
    private val manualAdjustText: TextView get() = requireView().findViewById(R.id.manualAdjustText)
    /**
     * Renames the JVM getter so it doesn't clash with the getTimeBar() override declared below.
     */
    @get:JvmName("timeBarView")
    private val timeBar: DefaultTimeBar get() = requireView().findViewById(R.id.timeBar)
    private val bannerView: FrameLayout get() = requireView().findViewById(R.id.bannerView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_strobe_graph, container, false)

    private fun createDataSet(): LineDataSet {
        val set = LineDataSet(null, "")
        set.setDrawIcons(false)
        set.setDrawCircles(true)
        set.axisDependency = YAxis.AxisDependency.LEFT
        set.color = ContextCompat.getColor(_mActivity, R.color.white)
        set.lineWidth = 2f
        set.fillAlpha = 65
        set.fillColor = ColorTemplate.getHoloBlue()
        set.setCircleColor(Color.WHITE)
        set.valueTextSize = 9f
        set.setDrawValues(false)
        return set
    }

    /**
     * Sets up an empty LineData with touch off and no legend, x axis or right axis; the left axis
     * starts at a maximum of 40, which is 20 plus the time bar's starting duration of 20.
     */
    private fun initChart() {
        lineChart.setDescription("")
        lineChart.setTouchEnabled(false)
        lineChart.isDragEnabled = true
        lineChart.setScaleEnabled(false)
        lineChart.setDrawGridBackground(false)
        lineChart.setPinchZoom(false)
        lineChart.setBackgroundColor(Color.parseColor("#66000000"))
        lineChart.setExtraTopOffset(10f)
        val data = LineData()
        data.setValueTextColor(Color.WHITE)

        lineChart.data = data
        val legend = lineChart.legend
        legend.isEnabled = false
        val xAxis = lineChart.xAxis
        xAxis.isEnabled = false
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(true)
        xAxis.setLabelCount(5)

        val formatter = MyYAxisValueFormatter()
        val leftAxis = lineChart.axisLeft
        leftAxis.valueFormatter = formatter
        leftAxis.textColor = Color.WHITE
        leftAxis.axisMaximum = 40f
        leftAxis.setLabelCount(20)
        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawAxisLine(false)
        val rightAxis = lineChart.axisRight
        rightAxis.isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }


    private fun setupViews() {
        setupToolbar()
        // Showing the bar pauses the presenter's subscriptions so the user's line isn't
        // overwritten; hiding it restarts the volume timer. The presenter is assigned before any
        // click can reach this listener.
        manualAdjustBtn.setOnClickListener {
            if (timeBar.visibility != View.VISIBLE) {
                manualAdjustText.text = getString(R.string.manual_adjusting)
                timeBar.visibility = View.VISIBLE
                // Converts the threshold into time bar units, e.g. a threshold of 32 places the
                // thumb at 12.
                timeBar.setPosition((presenter.threshold-20).toLong())
                presenter.disposeSubscriptions()
            } else {
                manualAdjustText.text = getString(R.string.advanced_adjust)
                timeBar.visibility = View.INVISIBLE
                presenter.startVolumeTimer()
            }
        }

        // Start at 12 of 20, which matches the initial limit line at 32 (12 + 20).
        timeBar.setPosition(12)
        timeBar.setDuration(20)
        timeBar.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {

            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                // Stores the raw position for getScrubPosition and redraws the line in chart units
                // by adding the 20 offset back.
                scrubPosition = position
                showLimitLine(position.toFloat() + 20)
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
            }

        })
        initChart()
        showLimitLine(32f)
        val adManager = AdMobManager(_mActivity)
        adManager.addBanner(bannerView)
        presenter = MusicStrobePresenter(this)
    }

    private fun setupToolbar() {
        toolbar.setTitle(R.string.strobe_graph)
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp)

        toolbar.setNavigationOnClickListener { _mActivity.finish() }
        toolbar.inflateMenu(R.menu.menu_strobe_graph)

        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_match_music -> {
                    // Request code 1 is matched in onRequestPermissionsResult, which opens the
                    // same library fragment once permission is granted.
                    if (!PermissionUtil.hasPermissions(_mActivity, *storagePermissions)) {
                        requestPermissions(storagePermissions, 1)
                    } else {
                        start(MusicLibraryFragment.newInstance())
                    }
                }
                R.id.action_play_bg -> {
                    showToast(getString(R.string.run_background))
                    FlurryUtil.logEvent("Click button play bg")
                    // Launches the home screen so the activity keeps running behind it instead of
                    // finishing.
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    startActivity(startMain)
                }
            }
            return@setOnMenuItemClickListener false
        }
    }

    override fun showLimitLine(limitValue: Float) {
        val limitLine = LimitLine(limitValue)
        limitLine.lineWidth = 2f
        limitLine.enableDashedLine(10f, 0f, 0f)
        limitLine.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        limitLine.textSize = 10f
        limitLine.lineColor = Color.WHITE
        val leftAxis = lineChart.axisLeft
        // Clearing first keeps exactly one limit line on the left axis each time the threshold
        // moves.
        leftAxis.removeAllLimitLines()
        leftAxis.addLimitLine(limitLine)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 1 is handled; any other code just falls through to the super call.
        if (requestCode == 1) {
            if (PermissionUtil.allGranted(grantResults)) {
                start(MusicLibraryFragment.newInstance())
            } else {
                Snackbar.make(view!!, R.string.msg_permission_denied, Snackbar.LENGTH_SHORT)
                        .show()
            }
        }
    }

    /**
     * Posted to the UI thread because the caller may be on another thread. The time bar range is
     * shifted by the same 20 offset, e.g. a maximum of 60 gives a scrub range of 40.
     */
    override fun updateMaxValue(maxValue: Int) {
        _mActivity.runOnUiThread {
            lineChart.axisLeft.axisMaximum = maxValue.toFloat()
            timeBar.setDuration(maxValue.toLong() - 20)
        }
    }

    /**
     * Appends one point per call, creating dataset 0 the first time, and scrolls the view so it
     * shows at most 100 x values.
     */
    override fun addEntry(currentFrequency: Int) {
        lineChart.data?.let { data ->
            var set: LineDataSet? = data.getDataSetByIndex(0) as LineDataSet?
            if (set == null) {
                set = createDataSet()
                data.addDataSet(set)
            }
            // The x label is the running count followed by a space, and the entry's x index is the
            // set's entry count before it is added, so points stay in arrival order.
            data.addXValue("${data.xValCount} ")
            data.addEntry(Entry(currentFrequency.toFloat(), set.entryCount), 0)
            lineChart.notifyDataSetChanged()
            lineChart.setVisibleXRangeMaximum(100f)
            // Moves the view's left edge to count - 101, e.g. with 250 x values it scrolls to 149;
            // while there are fewer than 101 values the target is negative.
            lineChart.moveViewToX((data.xValCount-100).toFloat()-1)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the presenter together with the views it writes to.
        presenter.stop()
    }

    override fun getScrubPosition() = scrubPosition

    override fun getTimeBar(): DefaultTimeBar = timeBar

    companion object {
        /**
         * Attaches an empty arguments Bundle.
         */
        fun newInstance() = StrobeGraphFragment().apply { arguments = Bundle() }

        private val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}
