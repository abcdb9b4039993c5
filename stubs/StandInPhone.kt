// Stand-in for a phone: Robolectric hosts MainActivity, with a few sample apps installed (their base
// APK files are created under target/phone) and the Downloads stand-in registered. It prints the
// screen's texts; -Dtaps="Notes,Save to Downloads" taps those texts in turn and prints after each.
// Started by the README's start command; the tests use its installer and screen helpers too.
package stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.belvanex.easyapkextractor.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Installs an app with a plain blue icon, whose base APK (and [splits] split APKs) are real files under [dir]. */
fun Context.installApp(dir: File, packageId: String, title: String, splits: Int = 0, system: Boolean = false): PackageInfo {
    // Unlike a real install, nothing here parses these files: they hold plain text. The title,
    // splits and system flag come only from the PackageInfo fields set below, which Robolectric's
    // package manager records as given.
    fun apk(name: String) = File(dir, "$packageId-$name.apk").apply { writeText("APK $name of $packageId") }.path
    val info = PackageInfo().apply {
        packageName = packageId
        applicationInfo = ApplicationInfo().apply {
            packageName = packageId
            nonLocalizedLabel = title
            sourceDir = apk("base")
            if (splits > 0) splitSourceDirs = Array(splits) { apk("config$it") }
            if (system) flags = ApplicationInfo.FLAG_SYSTEM
        }
    }
    shadowOf(packageManager).installPackage(info)
    shadowOf(packageManager).setApplicationIcon(packageId, ColorDrawable(0xFF0867C8.toInt()))
    return info
}

fun ComponentActivity.root() =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).getChildAt(0) as RootForTest

/** Runs what the main looper has queued and lays the Compose screen out again. */
@OptIn(ExperimentalComposeUiApi::class)
fun ComponentActivity.settle() {
    repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        root().measureAndLayoutForTest()
    }
}

/** Every node of the screen's merged semantics tree. */
fun ComponentActivity.nodes(): List<SemanticsNode> {
    settle()
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    return all(root().semanticsOwner.rootSemanticsNode)
}

fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

fun ComponentActivity.screenTexts(): List<String> = nodes().flatMap { it.texts() }

/** Clicks the first clickable node that shows [text]. */
fun ComponentActivity.tap(text: String) {
    nodes().first { text in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    settle()
}

/** Types [value] into the text field labelled [label]. */
fun ComponentActivity.type(label: String, value: String) {
    nodes().first { label in it.texts() && SemanticsActions.SetText in it.config }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    settle()
}

/** Waits for an export's background thread, running the main looper until busy is false. */
fun MainActivity.awaitExport() {
    val end = System.currentTimeMillis() + 10_000
    while (busy && System.currentTimeMillis() < end) { Thread.sleep(10); settle() }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StandInPhone {
    @Test
    fun start() {
        Robolectric.setupContentProvider(DownloadsStandIn::class.java, "media")
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val dir = File("target/phone").apply { mkdirs() }
        controller.get().apply {
            installApp(dir, "org.example.notes", "Notes")
            installApp(dir, "org.example.camera", "Camera Plus", splits = 2)
            installApp(dir, "com.example.maps", "maps & routes")
            installApp(dir, "android.example.settings", "Settings", system = true)
        }
        val activity = controller.setup().get()
        println("--- screen ---\n" + activity.screenTexts().joinToString("\n"))
        for (text in System.getProperty("taps", "").split(',').map(String::trim).filter(String::isNotBlank)) {
            activity.tap(text)
            activity.awaitExport()
            println("--- after tapping \"$text\" ---\n" + activity.screenTexts().joinToString("\n"))
        }
    }
}
