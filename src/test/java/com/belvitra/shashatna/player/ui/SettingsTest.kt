/*
 * Composes PinPad and SettingsScreen in a plain ComponentActivity and drives them through their
 * semantics. Every lookup first idles the main looper, then walks the view tree to the Compose
 * root and reads its merged semantics nodes. click invokes OnClick on the nth node whose text
 * equals a label, and type invokes SetText on the nth editable node. Tests therefore address
 * controls by visible text or by field order. The file also holds unstickComposeDispatchers, which
 * the Compose tests call from their initialisers.
 */
package com.belvitra.shashatna.player.ui

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.belvitra.shashatna.player.BuildConfig
import com.belvitra.shashatna.player.graph
import com.belvitra.shashatna.player.ui.settings.PinPad
import com.belvitra.shashatna.player.ui.settings.SettingsScreen
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The PIN pad and the settings screen, composed in a plain activity and driven through their semantics. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    init { unstickComposeDispatchers() }
    private val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun nodes(): List<SemanticsNode> {
        // 50 ms of looper time lets pending recomposition run, so each query sees the result of
        // the previous action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun shown(text: String) = nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    /**
     * nth counts only clickable nodes with exactly that text, in semantics order. For Save, index
     * 1 is the PIN field's button and 0 the URL's.
     */
    private fun click(label: String, nth: Int = 0) = nodes()
        .filter { n -> SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }[nth]
        .config[SemanticsActions.OnClick].action!!.invoke()

    /**
     * field indexes the nodes that accept SetText: 0 is the server URL and 1 the PIN.
     */
    private fun type(field: Int, text: String) =
        nodes().filter { SemanticsActions.SetText in it.config }[field].config[SemanticsActions.SetText].action!!(AnnotatedString(text))

    @Test fun pinPadClearsAWrongPinAndUnlocksWithTheRightOne() {
        var result = ""
        a.setContent { PinPad("2468", onDismiss = { result = "cancelled" }, onOk = { result = "unlocked" }) }
        "1357".forEach { click("$it") }; click("OK")
        // A wrong PIN shows the message and clears the entry back to four dashes.
        assertTrue(shown("Wrong PIN") && shown("— — — —"))
        "2468".forEach { click("$it") }; click("OK")
        assertEquals("unlocked", result)
        // Back reaches the pad's own handler, which calls onDismiss.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("cancelled", result)
    }

    @Test fun settingsSaveAPinOf4To8DigitsAndAnHttpUrl() {
        val s = RuntimeEnvironment.getApplication().graph.settings
        var closed = false
        a.setContent { SettingsScreen(RuntimeEnvironment.getApplication().graph) { closed = true } }
        // 123 has fewer than 4 digits, so the PIN keeps the build default. Ten digits are stored
        // as their first 8.
        type(1, "123"); click("Save", 1)
        assertEquals(BuildConfig.DEFAULT_SETTINGS_PIN, s.pin)
        type(1, "9876543210"); click("Save", 1)
        assertEquals("98765432", s.pin)
        val url = s.serverUrl
        // An ftp URL is refused: URL? shows and serverUrl keeps its old value.
        type(0, "ftp://10.0.0.2"); click("Save")
        assertTrue(shown("URL?") && s.serverUrl == url)
        type(0, "http://10.0.0.2:8080"); click("Save")
        assertEquals("http://10.0.0.2:8080", s.serverUrl)
        // The button label follows allow4k.
        click("4K: off"); assertTrue(s.allow4k && shown("4K: on"))
        click("Close"); assertTrue(closed)
    }
}

/**
 * Compose's UI dispatchers live as long as the JVM, while Robolectric drops the main looper's
 * messages and frame callbacks after each test: one still pending then leaves a dispatcher marked
 * scheduled forever, and no later test recomposes. Points them at this test's Choreographer and
 * schedules them again.
 */
fun unstickComposeDispatchers() {
    // Private fields are reached by name; a field by another name makes getDeclaredField throw
    // NoSuchFieldException.
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    // Both shared dispatchers are reset: the main one and the one for the current thread.
    for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
        val d = context[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = field("dispatchCallback").get(d)
        // The fields change under the dispatcher's own lock, the one its scheduling code
        // synchronises on.
        synchronized(field("lock").get(d)!!) {
            field("choreographer").set(d, Choreographer.getInstance())
            // Both flags are set true because a handler post and a frame callback are queued just
            // below.
            field("scheduledTrampolineDispatch").setBoolean(d, true)
            field("scheduledFrameDispatch").setBoolean(d, true)
        }
        (field("handler").get(d) as Handler).post(callback as Runnable)
        Choreographer.getInstance().postFrameCallback(callback as Choreographer.FrameCallback)
    }
}
