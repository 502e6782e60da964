package com.valtelin.antremonitor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale

// ============================================================
//  CLASS UTAMA APLIKASI
// ============================================================
class MainActivity : AppCompatActivity() {

    // Variabel ini tidak nullable (bukan ?) karena di-assign
    // di onCreate() sebelum dipakai.
    // lateinit artinya: nilainya akan diisi nanti.
    // Kalau diakses sebelum diisi → crash.
    private lateinit var webView: WebView
    private lateinit var tts: TextToSpeech

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // ── INISIALISASI TTS ─────────────────────────────────────
        // Kita inisialisasi TTS dulu karena TTSBridge butuh
        // instance TTS saat di-inject ke WebView
        tts = TextToSpeech(this) { status ->
            // Callback ini dipanggil setelah TTS selesai loading engine-nya
            if (status == TextToSpeech.SUCCESS) {
                // This reads the tts field, so it relies on the assignment above having finished
                // by the time the engine reports back.
                var result = tts.setLanguage(Locale("id", "ID"))

                // Fallback ke kode bahasa lama "in" jika "id" tidak dikenali
                if (result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) {
                    result = tts.setLanguage(Locale("in", "ID"))
                }

                // This checks the result of the last setLanguage call, so the error is logged only
                // when the "in" fallback also failed.
                if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "Bahasa Indonesia tidak didukung di perangkat ini")
                } else if (result == TextToSpeech.LANG_MISSING_DATA) {
                    Log.e("TTS", "Data bahasa Indonesia hilang, membuka pengaturan instalasi...")
                    // Buka menu pengaturan TTS bawaan Android untuk download data suara
                    startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
                }
            }
        }

        // ── INISIALISASI WEBVIEW ─────────────────────────────────
        webView = findViewById(R.id.webView)
        // tts is created before this point because TTSBridge keeps the same instance when it is
        // injected below.
        val btnSettings = findViewById<ImageButton>(R.id.btnSettings)

        // ── MUAT URL TERSIMPAN ───────────────────────────────────
        val prefs = getSharedPreferences("monitor_prefs", Context.MODE_PRIVATE)
        // The default is used on first launch. The elvis only narrows the nullable return type to
        // String.
        val savedUrl = prefs.getString("url", "https://antrean.example/monitor")
            ?: "https://antrean.example/monitor"

        // ── KONFIGURASI FULLSCREEN ───────────────────────────────
        setupFullscreen()

        // Mencegah layar mati saat aplikasi berjalan (FLAG_KEEP_SCREEN_ON)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // ── KONFIGURASI WEBVIEW ──────────────────────────────────
        val settings = webView.settings

        // Aktifkan JavaScript
        settings.javaScriptEnabled = true

        // Set User-Agent agar terlihat seperti Chrome di Windows, bukan Android.
        settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/122.0.0.0 Safari/537.36"

        // Aktifkan DOM storage (localStorage)
        settings.domStorageEnabled = true

        // Izinkan auto-play media tanpa gesture pengguna
        settings.mediaPlaybackRequiresUserGesture = false

        // Load halaman dalam mode desktop (bukan zoom mobile)
        settings.loadWithOverviewMode = true
        // Together with loadWithOverviewMode, the page is laid out at a wide viewport and then
        // zoomed out to fit the screen width.
        settings.useWideViewPort = true

        // Matikan zoom dan kontrol zoom
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setSupportZoom(false)

        // Izinkan akses ke file lokal dan content provider
        settings.allowFileAccess = true
        settings.allowContentAccess = true

        // ── HARDWARE RENDERING ───────────────────────────────────
        // LAYER_TYPE_HARDWARE = render WebView memakai akselerasi GPU.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // ── WEBVIEWCLIENT ────────────────────────────────────────
        // Tanpa ini, navigasi ke URL eksternal akan buka browser sistem.
        // Dengan ini, semua navigasi tetap di dalam WebView.
        webView.webViewClient = WebViewClient()

        // ── JAVASCRIPT INTERFACE (JEMBATAN TTS) ──────────────────
        // Daftarkan TTSBridge ke WebView dengan nama "AndroidTTS".
        // Nama ini yang dipakai di JavaScript: window.AndroidTTS.speak(...)
        webView.addJavascriptInterface(TTSBridge(tts), "AndroidTTS")

        // Muat URL dari SharedPreferences (atau default jika belum ada)
        webView.loadUrl(savedUrl)

        // Tombol Settings membuka dialog pengaturan URL
        btnSettings.setOnClickListener {
            val dialogView = layoutInflater.inflate(R.layout.dialog_settings, null)
            val editUrl = dialogView.findViewById<TextInputEditText>(R.id.editUrl)
            
            // Tampilkan URL yang sedang aktif di kolom input
            editUrl.setText(webView.url ?: savedUrl)

            // Inside the click lambda, this still refers to MainActivity, which the dialog builder
            // needs as its Context.
            MaterialAlertDialogBuilder(this)
                .setTitle("Atur URL Monitor")
                .setView(dialogView)
                .setPositiveButton("Simpan") { _, _ ->
                    val newUrl = editUrl.text.toString().trim()
                    // Blank input changes neither the stored URL nor the page. Any other text is
                    // saved and loaded as typed, with no format check.
                    if (newUrl.isNotEmpty()) {
                        // Simpan URL baru
                        with(prefs.edit()) {
                            putString("url", newUrl)
                            // apply() writes to disk in the background, and the next onCreate
                            // reads the new value as savedUrl.
                            apply()
                        }
                        // Muat halaman baru
                        webView.loadUrl(newUrl)
                    }
                }
                .setNegativeButton("Batal", null)
                .show()
        }
    }

    // ── FULLSCREEN IMMERSIVE ─────────────────────────────────────
    // Sembunyikan StatusBar dan NavigationBar Android agar
    // konten web memenuhi seluruh layar.
    private fun setupFullscreen() {
        // systemUiVisibility is deprecated on newer APIs but still applied. With IMMERSIVE_STICKY,
        // a swipe shows the bars briefly, and they hide again on their own.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    // ── CLEANUP SAAT APP DITUTUP ─────────────────────────────────
    // onDestroy() dipanggil sistem saat Activity akan dihapus dari memori.
    // Kita bersihkan sumber daya yang dipakai.
    override fun onDestroy() {
        // Lepaskan engine TTS
        if (::tts.isInitialized) {
            // The isInitialized check avoids the lateinit exception if onCreate ended before tts
            // was assigned.
            tts.shutdown()
        }
        // Hentikan WebView, bersihkan cache dan riwayat, lalu hancurkan
        if (::webView.isInitialized) {
            // destroy() must stay last, because the WebView must not be used after it.
            webView.stopLoading()
            webView.clearCache(true)
            webView.clearHistory()
            webView.destroy()
        }
        // super.onDestroy() runs only after the TTS engine and WebView have been released.
        super.onDestroy()
    }

    // ============================================================
    //  CLASS TTSBridge
    //  Objek ini dipasang ke JavaScript melalui
    //  webView.addJavascriptInterface(TTSBridge(tts), "AndroidTTS")
    //  Setelah dipasang, halaman web bisa memanggil:
    //      AndroidTTS.speak("teks yang mau dibacakan")
    //  dan itu akan langsung diproses oleh suara Android native
    // ============================================================
    class TTSBridge(private val tts: TextToSpeech) {

        // @JavascriptInterface wajib ada agar method ini bisa
        // dipanggil dari kode JavaScript di dalam WebView.
        @JavascriptInterface
        fun speak(text: String) {
            // The return code of speak is ignored, so the page is never told when speech fails.
            // JavaScript interface methods run on a WebView background thread, not on the main
            // thread.
            tts.speak(
                text,
                TextToSpeech.QUEUE_FLUSH, // flush = stop teks lama, langsung baca yang baru
                null,
                null
            )
        }
    }
}
