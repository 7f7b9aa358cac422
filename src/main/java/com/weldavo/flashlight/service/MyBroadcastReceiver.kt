package com.weldavo.flashlight.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Takes the notification's button intents and hands each action to the running MusicService,
 * whose receiver listens on LocalBroadcastManager.
 */
class MyBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only the action is passed on: extras of the incoming intent are dropped, so MusicService
        // sees the action alone.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(intent.action))
    }
}
