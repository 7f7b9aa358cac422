package com.weldavo.flashlight

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/** The host's part: gives the Robolectric device what a phone has. */
object Phone {

    /** Data sources that MediaPlayer was given, in order. */
    val played = mutableListOf<String>()

    fun setUp(vararg granted: String, flash: Boolean = true, torch: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash)
        shadowOf(app).grantPermissions(*granted)
        // Brightness 40, which the screen light test expects back as 0.4 once the light ends.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 40)
        // The flash modes are set through a camera that is opened and released here, before the
        // app opens its own; torch = false leaves only off and on.
        val camera = Camera.open()
        val parameters = camera.parameters
        if (torch) shadowOf(parameters).setSupportedFlashModes("off", "on", "torch")
        else shadowOf(parameters).setSupportedFlashModes("off", "on")
        camera.parameters = parameters
        camera.release()
        // These are reset on every setUp because they outlive a single test: one in this object,
        // one in Robolectric's shadow.
        played.clear()
        ShadowAudioRecord.clearSource()
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // Records each data source in order and reports it as 100 ms long, prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played.add(source.toString())
            ShadowMediaPlayer.MediaInfo(100, 0)
        }
    }
}

/** The phone's media store: its audio rows, which SQLite filters and sorts for a query as the real one does. */
class MediaStoreProvider : ContentProvider() {

    /**
     * In-memory database held by this provider instance, so each setUp starts with no songs.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("create table audio (_id integer primary key, title text, title_key text, artist text, _data text, duration integer, is_music integer)")
    }

    override fun onCreate() = true

    /**
     * Selection, arguments and sort go to SQLite unchanged, so the app's own query strings decide
     * what comes back.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        db.query("audio", projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("audio", null, values))

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

/** Puts a song in the phone's media store. */
fun song(id: Int, title: String, artist: String, path: String, duration: Long, isMusic: Boolean = true) {
    RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put("_id", id); put("title", title); put("title_key", title.lowercase()); put("artist", artist)
        put("_data", path); put("duration", duration); put("is_music", if (isMusic) 1 else 0)
    })
}

/** Reads a private field, for state that the app keeps to itself. */
fun Any.field(name: String): Any? {
    // Walks up the superclasses, because the field may be declared on a parent; throws with the
    // field name if no class has it.
    var type: Class<*>? = javaClass
    while (type != null) {
        try {
            return type.getDeclaredField(name).apply { isAccessible = true }.get(this)
        } catch (e: NoSuchFieldException) {
            type = type.superclass
        }
    }
    throw NoSuchFieldException(name)
}

/**
 * Runs the main looper, with the device clock keeping up with real time, until the condition holds,
 * for work the app does on its own threads.
 */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // idleFor moves the device clock 10 ms and runs what falls due; the sleep gives the app's
        // threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in $timeoutMs ms")
}

/** Plays a second of frames for a view that animates in computeScroll, as the display's draws would. */
fun settle(view: View) = repeat(60) {
    // 60 frames of 16 ms each, about one second.
    view.computeScroll()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
}
