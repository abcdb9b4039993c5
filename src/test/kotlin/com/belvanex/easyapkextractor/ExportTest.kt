/*
 * Drives MainActivity's export flow through its Compose UI under Robolectric and checks what lands
 * on disk and in the media provider. launch points DownloadsStandIn at a temporary folder,
 * installs two apps and starts the activity. export taps an app, optionally types a name, taps a
 * save button and waits for busy to clear. The tests cover name cleaning, duplicate names, split
 * ZIPs, the share fallbacks, a failing source and safeName's rules.
 */
package com.belvanex.easyapkextractor

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.semantics.SemanticsActions
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DownloadsStandIn
import stubs.awaitExport
import stubs.installApp
import stubs.nodes
import stubs.tap
import stubs.texts
import stubs.type

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExportTest {
    @get:Rule val temp = TemporaryFolder()
    private lateinit var downloads: DownloadsStandIn
    private val phone get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the apps install only when launch touches them: after the rule has created
     * temp.root, and before the activity reads its app list.
     */
    private val alpha by lazy { phone.installApp(temp.root, "org.a", "Alpha").applicationInfo!! }
    private val camera by lazy { phone.installApp(temp.root, "org.c", "Camera", splits = 2).applicationInfo!! }
    private fun saved(name: String) = File(temp.root, "downloads/Download/EasyAPKExtractor/$name")

    private fun launch(): MainActivity {
        // This must come before setupContentProvider, because the provider reads downloads.dir
        // once, in onCreate.
        System.setProperty("downloads.dir", File(temp.root, "downloads").path)
        downloads = Robolectric.setupContentProvider(DownloadsStandIn::class.java, "media")
        alpha; camera
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.export(title: String, name: String? = null, share: Boolean = false) {
        tap(title)
        if (name != null) type("File name", name)
        tap(if (share) "Save and share" else "Save to Downloads")
        awaitExport()
    }

    @Test
    fun apkIsWrittenUnderCleanedNameAndStatusShowsStoredName() {
        val activity = launch()
        activity.tap("Alpha")
        activity.type("File name", " My:App.apk ")
        // Clicks without tap's settle, so busy is read before the main looper runs anything the
        // export queues.
        activity.nodes().first { "Save to Downloads" in it.texts() }.config[SemanticsActions.OnClick].action!!()
        assertTrue(activity.busy)
        activity.awaitExport()
        // " My:App.apk " is trimmed, ":" becomes "_", and the typed .apk is kept only once, giving
        // My_App.apk.
        assertEquals("Saved: Downloads/EasyAPKExtractor/My_App.apk", activity.status)
        assertEquals(File(alpha.sourceDir).readText(), saved("My_App.apk").readText())
        val row = downloads.rows.values.single()
        // IS_PENDING back at 0 shows the export finished its row after writing the bytes.
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))
        assertEquals("application/vnd.android.package-archive", row.getAsString(MediaColumns.MIME_TYPE))
        // "My:App" cleans to the same My_App.apk, so the provider renames this second copy with "
        // (1)".
        activity.export("Alpha", "My:App")
        assertEquals("Saved: Downloads/EasyAPKExtractor/My_App (1).apk", activity.status)
    }

    @Test
    fun splitAppIsWrittenAsZipOfAllItsApks() {
        val activity = launch()
        activity.export("Camera", "")
        assertEquals("Saved: Downloads/EasyAPKExtractor/Camera.zip", activity.status)
        val entries = ZipInputStream(saved("Camera.zip").inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.map { it.name to String(zip.readBytes()) }.toList()
        }
        // Order matters here: base comes first, then each split named split_<1-based index>_<its
        // file name>, with the contents compared as text.
        val apks = listOf(camera.sourceDir) + camera.splitSourceDirs!!
        assertEquals(
            listOf("base.apk", "split_1_org.c-config0.apk", "split_2_org.c-config1.apk").zip(apks.map { File(it).readText() }),
            entries
        )
    }

    @Test
    fun shareGoesToWhatsAppElseToTheChooserElseReportsUnavailable() {
        val activity = launch()
        // Adds CATEGORY_DEFAULT because an implicit startActivity resolves only activities whose
        // filters declare it.
        fun handle(activityName: ComponentName, filter: IntentFilter) = shadowOf(activity.packageManager).run {
            addActivityIfNotPresent(activityName)
            addIntentFilterForActivity(activityName, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // With checking on, starting an intent that nothing resolves fails, so the first share has
        // no target at all.
        shadowOf(activity.application).checkActivities(true)
        activity.export("Alpha", share = true)
        assertTrue(activity.status, activity.status.startsWith("Sharing unavailable: "))

        // A chooser exists but WhatsApp does not, so the export falls back to ACTION_CHOOSER and
        // says so.
        handle(ComponentName("android", "com.android.internal.app.ChooserActivity"), IntentFilter(Intent.ACTION_CHOOSER))
        activity.export("Alpha", share = true)
        assertEquals("WhatsApp unavailable or does not accept this file type; choose another app.", activity.status)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        // Once WhatsApp's share activity accepts ACTION_SEND of any type, the intent goes straight
        // to that package, carrying the saved uri and a read grant.
        handle(ComponentName("com.whatsapp", "com.whatsapp.ShareActivity"), IntentFilter(Intent.ACTION_SEND, "*/*"))
        activity.export("Alpha", share = true)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("application/vnd.android.package-archive", sent.type)
        assertEquals(activity.lastSavedUri, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun unreadableSourceFailsAndLeavesNoDownload() {
        val activity = launch()
        // Deleting the base APK makes the export's read fail; the test expects no provider row and
        // an empty folder afterwards.
        File(alpha.sourceDir).delete()
        activity.export("Alpha")
        assertTrue(activity.status, activity.status.startsWith("Export failed: "))
        assertTrue(downloads.rows.isEmpty())
        // saved("") is the EasyAPKExtractor folder itself; it exists because the provider created
        // it on insert, so list() is not null.
        assertEquals(emptyList<String>(), saved("").list()!!.toList())
    }

    @Test
    fun safeNameCleansTypedNamesAndFallsBackToTitleThenPackage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val app = InstalledApp("My App!", "org.x", "base.apk", emptyList())
        val split = app.copy(splits = listOf("config.apk"))
        assertEquals("a_b_c_d_e_f_g_h_i.apk", activity.safeName("a/b:c*d?e\"f<g>h|i", app))
        // Trailing dots and spaces are dropped, so " notes. . " becomes notes, and then .apk is
        // added.
        assertEquals("notes.apk", activity.safeName(" notes. . ", app))
        // .APK is matched ignoring case and written back as .apk.
        assertEquals("Backup.apk", activity.safeName("Backup.APK", app))
        assertEquals("Backup.zip", activity.safeName("Backup.apk", split))
        // " ... " cleans to nothing, so the title is used instead, with "!" becoming "_".
        assertEquals("My App_.apk", activity.safeName(" ... ", app))
        // With the title blank as well, the package id becomes the name.
        assertEquals("org.x.zip", activity.safeName(" ", split.copy(title = " ")))
    }
}
