/*
 * Checks the app list and the options screen through MainActivity's Compose UI under Robolectric.
 * launch installs beta, Camera, Alpha and a flagged system app, out of title order, before
 * starting the activity. The tests read the screen back as texts, and packages picks out list rows
 * by their package id.
 */
package com.belvanex.easyapkextractor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.installApp
import stubs.nodes
import stubs.screenTexts
import stubs.tap
import stubs.type

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ListScreenTest {
    @get:Rule val temp = TemporaryFolder()
    private val phone get() = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        phone.installApp(temp.root, "org.b", "beta")
        phone.installApp(temp.root, "org.c", "Camera", splits = 2)
        phone.installApp(temp.root, "org.a", "Alpha")
        phone.installApp(temp.root, "org.s", "System UI", system = true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The activity's own package is installed by Robolectric, so it shows up as a row too.
     */
    private fun MainActivity.packages() = screenTexts().filter { it.startsWith("org.") || it.startsWith("com.") }

    @Test
    fun startListsReadableUserAppsByTitleIgnoringCase() {
        // Gone's APK file is deleted, so it is left out of both counts: 4 user apps shown of 5
        // readable ones, the fifth being System UI.
        File(phone.installApp(temp.root, "org.gone", "Gone").applicationInfo!!.sourceDir).delete()
        val activity = launch()
        val texts = activity.screenTexts()
        assertTrue("Easy APK Extractor" in texts)
        assertTrue("Showing 4 of 5 apps" in texts)
        // Lowercase beta sorting between Alpha and Camera shows the sort ignores case; the system
        // app stays hidden by default.
        assertEquals(listOf("org.a", "org.b", "org.c", "com.belvanex.easyapkextractor"), activity.packages())
        assertEquals("Single APK", texts[texts.indexOf("org.a") + 1])
        assertEquals("Split APK • ZIP backup", texts[texts.indexOf("org.c") + 1])
        // Each icon carries "<title> icon" as its content description.
        assertTrue(activity.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Alpha icon") })
    }

    @Test
    fun searchMatchesTitleOrPackageIgnoringCase() {
        val activity = launch()
        // CAM matches Camera's title and ORG.B matches a package id; a blank query shows all four
        // rows again.
        activity.type("Search installed apps", "CAM")
        assertEquals(listOf("org.c"), activity.packages())
        assertTrue("Showing 1 of 5 apps" in activity.screenTexts())
        activity.type("Search installed apps", "ORG.B")
        assertEquals(listOf("org.b"), activity.packages())
        activity.type("Search installed apps", " ")
        assertEquals(4, activity.packages().size)
    }

    @Test
    fun systemAppsSwitchShowsFlaggedApps() {
        val activity = launch()
        assertFalse("org.s" in activity.packages())
        // The system-apps switch is the only toggleable node, so it is found and clicked directly.
        activity.nodes().first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsActions.OnClick].action!!()
        assertTrue("org.s" in activity.packages())
        assertTrue("Showing 5 of 5 apps" in activity.screenTexts())
    }

    @Test
    fun refreshPicksUpInstalledAndRemovedApps() {
        val activity = launch()
        activity.installApp(temp.root, "org.n", "New")
        // Neither change shows until Refresh reloads the list.
        shadowOf(activity.packageManager).deletePackage("org.b")
        assertTrue("org.b" in activity.packages())
        activity.tap("Refresh")
        // After the tap, beta is gone and org.n appears.
        assertEquals(listOf("org.a", "org.c", "com.belvanex.easyapkextractor", "org.n"), activity.packages())
    }

    @Test
    fun optionsScreenEditsNameAndBothBacksReturnToList() {
        val activity = launch()
        activity.tap("Alpha")
        // The options screen replaces the list, so the list's "Installed apps" heading is absent.
        assertTrue("Alpha" in activity.screenTexts() && "Installed apps" !in activity.screenTexts())
        activity.type("File name", "Alpha backup")
        assertTrue("Alpha backup" in activity.screenTexts())
        activity.tap("← Back")
        assertTrue("Installed apps" in activity.screenTexts())
        activity.tap("Alpha")
        assertTrue("Alpha" in activity.screenTexts())
        // The system back dispatcher returns to the list just as the top-bar button does.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("Installed apps" in activity.screenTexts())
    }
}
