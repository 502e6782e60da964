/*
 * Robolectric tests drive MainActivity through its public behaviour: which URL the WebView loads
 * and how it is configured, the settings dialog that stores a trimmed URL in the "monitor_prefs"
 * preferences, the JavaScript TTS bridge, and teardown. The helpers read Robolectric's static
 * "latest dialog" and "last TextToSpeech" records, so they always see the most recently created
 * instance. That makes call order matter: open the dialog or call start() before inspecting it.
 * Shared preferences persist across activities within one test, which lets a second start()
 * observe what the first one saved.
 */
package com.valtelin.antremonitor

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs create, start and resume, and each call builds a fresh activity with its own
     * WebView and TextToSpeech.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun webViewOf(activity: MainActivity) = activity.findViewById<WebView>(R.id.webView)

    /**
     * The field must be prefilled with the page currently loaded. Idling the main looper runs any
     * posted work from the positive button before callers assert.
     */
    private fun saveInDialog(activity: MainActivity, text: String) {
        activity.findViewById<View>(R.id.btnSettings).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Atur URL Monitor", shadowOf(dialog).title)
        val editUrl = dialog.findViewById<EditText>(R.id.editUrl)
        assertEquals(shadowOf(webViewOf(activity)).lastLoadedUrl, editUrl.text.toString())
        editUrl.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This shadows whichever engine was created last, so it is valid only after the start() under
     * test.
     */
    private fun ttsShadow() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun startLoadsDefaultUrlInConfiguredFullScreenWebView() {
        val activity = start().get()
        val webView = webViewOf(activity)
        val settings = webView.settings
        // With no "url" stored, the built-in default is loaded.
        assertEquals("https://antrean.example/monitor", shadowOf(webView).lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.userAgentString.contains("Windows NT 10.0") && settings.userAgentString.contains("Chrome/"))
        assertTrue(settings.useWideViewPort && settings.loadWithOverviewMode)
        assertFalse(settings.supportZoom() || settings.builtInZoomControls || settings.displayZoomControls)
        assertFalse(settings.mediaPlaybackRequiresUserGesture)
        assertTrue(settings.allowFileAccess && settings.allowContentAccess)
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.layerType)
        assertNotNull(shadowOf(webView).webViewClient)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        @Suppress("DEPRECATION")
        val immersive = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        @Suppress("DEPRECATION")
        assertEquals(immersive, activity.window.decorView.systemUiVisibility and immersive)
    }

    @Test
    fun simpanStoresTrimmedUrlLoadsItAndNextStartLoadsIt() {
        val activity = start().get()
        saveInDialog(activity, "  https://antrean.example/loket2  ")
        assertEquals("https://antrean.example/loket2", shadowOf(webViewOf(activity)).lastLoadedUrl)
        // This second, separate activity only sees the saved URL through the preferences written
        // by the first one.
        assertEquals("https://antrean.example/loket2", shadowOf(webViewOf(start().get())).lastLoadedUrl)

        activity.findViewById<View>(R.id.btnSettings).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button must read "Batal" and close the dialog without saving.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).apply { assertEquals("Batal", text) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun blankTextChangesNeitherStoredUrlNorPage() {
        val activity = start().get()
        saveInDialog(activity, "   ")
        assertEquals("https://antrean.example/monitor", shadowOf(webViewOf(activity)).lastLoadedUrl)
        // Blank input after trimming writes nothing, so the key stays absent rather than empty.
        assertNull(activity.getSharedPreferences("monitor_prefs", Context.MODE_PRIVATE).getString("url", null))
    }

    @Test
    fun pageSpeaksThroughAndroidTtsWithQueueFlush() {
        val activity = start().get()
        // The page reaches the bridge under the JavaScript name "AndroidTTS". Calling speak here
        // stands in for a page script.
        val bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidTTS") as MainActivity.TTSBridge
        bridge.speak("Nomor antrean A001")
        assertEquals("Nomor antrean A001", ttsShadow().lastSpokenText)
        // QUEUE_FLUSH makes a new announcement cut off one still playing instead of waiting behind
        // it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, ttsShadow().queueMode)
    }

    @Test
    fun readyEngineSetsIndonesianOrLogsThatItIsNotSupported() {
        // The first engine has no id-ID voice available, so only a log under tag "TTS" is
        // expected. The second engine, created after availability is added, must switch to that
        // locale.
        start()
        ttsShadow().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(ShadowLog.getLogsForTag("TTS").isNotEmpty())

        ShadowTextToSpeech.addLanguageAvailability(Locale("id", "ID"))
        start()
        ttsShadow().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale("id", "ID"), ttsShadow().currentLanguage)
    }

    @Test
    fun destroyShutsDownTtsAndDestroysWebView() {
        val controller = start()
        val webView = shadowOf(webViewOf(controller.get()))
        controller.destroy()
        assertTrue(ttsShadow().isShutdown)
        // On destroy, the WebView must have its cache and history cleared and then be destroyed.
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearHistoryCalled() && webView.wasDestroyCalled())
    }
}
