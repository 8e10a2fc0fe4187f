// The device, stood in for by Robolectric: starts MainActivity as the launcher (or a link) does, lets Compose
// and the app's background work settle on the looper, reads the screen through Compose's semantics tree,
// acts on it (click, type) as a person would, saves the screen as a PNG and lists its text.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.dalvitro.evoandroid.MainActivity
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

class RobolectricHost(intent: Intent? = null) {
    init {
        // The default view-model factory keeps the first Application it was given in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Frames run only as settle() moves the clock: a running animation (a spinner) would keep idle() busy forever.
        ShadowChoreographer.setPaused(true)
        // Compose's main-thread dispatcher outlives a test, but the looper reset after it drops the callbacks the
        // dispatcher had scheduled; its marks are cleared so that it schedules them anew.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (mark in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(mark).apply { isAccessible = true }.setBoolean(ui, false)
        }
    }

    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()

    /** Runs the main looper in 16 ms frames, giving background threads real time to post back. */
    fun settle(frames: Int = 20) {
        repeat(frames) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
        root()?.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until [condition] holds, for at most [seconds]. */
    fun until(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            settle(3)
            if (condition()) return true
        }
        return false
    }

    fun root(activity: Activity = this.activity): RootForTest? = findRoot(activity.window.decorView)

    private fun findRoot(view: View): RootForTest? =
        view as? RootForTest ?: (view as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) }
        }

    /** The nodes of the activity's screen and of the dialogs showing over it. */
    fun nodes(): List<SemanticsNode> =
        (listOfNotNull(root()) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { d -> d.window?.let { findRoot(it.decorView) } })
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    fun texts(): List<String> =
        nodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }

    fun hasText(text: String): Boolean = texts().any { text in it }

    fun hasTag(tag: String): Boolean = tagged(tag) != null

    fun tagged(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** The first node holding [text] as its text. */
    fun textNode(text: String): SemanticsNode =
        nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** Clicks the node tagged [tag], or the first clickable node holding [tag] as its text. */
    fun click(tag: String) {
        val node = tagged(tag) ?: textNode(tag)
        val target = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
        checkNotNull(target.config[SemanticsActions.OnClick].action).invoke()
        settle()
    }

    fun type(tag: String, text: String) {
        checkNotNull(checkNotNull(tagged(tag)) { "no node tagged $tag" }.config[SemanticsActions.SetText].action)
            .invoke(AnnotatedString(text))
        settle()
    }

    fun savePng(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
