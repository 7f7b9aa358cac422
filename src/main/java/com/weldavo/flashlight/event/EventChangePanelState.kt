/*
 * Event object that wraps one SlidingUpPanelLayout panel state value.
 */
package com.weldavo.flashlight.event

import com.sothree.slidinguppanel.SlidingUpPanelLayout

class EventChangePanelState(val panelState: SlidingUpPanelLayout.PanelState)
