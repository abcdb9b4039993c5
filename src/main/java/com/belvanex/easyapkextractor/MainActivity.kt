/*
 * Lists the device's installed apps in a Compose screen and copies a chosen app's APK files into a
 * Downloads subfolder through MediaStore. The list comes from PackageManager and is narrowed by a
 * system-app switch and a search box. Tapping a row swaps the whole content for AppOptionsScreen,
 * where the file name can be edited. Exporting cleans that name with safeName, then
 * saveInDownloads writes a single APK, or a ZIP of base and split APKs, on a background thread.
 * Progress reaches the UI only through the Compose-observed fields status and busy, which the
 * worker sets via runOnUiThread.
 */
package com.belvanex.easyapkextractor

import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Holds export state as Compose snapshot state on the activity, so any composable reading it
 * recomposes when the worker thread posts new values.
 */
class MainActivity : ComponentActivity() {
    /**
     * Shown under the search card. It is changed only by this class and is written from the main
     * thread, directly or through runOnUiThread.
     */
    var status by mutableStateOf("Choose an installed app.")
        private set
    /**
     * True from the start of saveInDownloads until its finally block runs, and shows the progress
     * bar while set.
     */
    var busy by mutableStateOf(false)
        private set

    /**
     * Records the MediaStore URI and MIME type of the most recent successful export, and both are
     * set together on the UI thread.
     */
    var lastSavedUri by mutableStateOf<Uri?>(null)
    var lastMime by mutableStateOf("application/vnd.android.package-archive")
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Bumping this reloads the installed app list.
            var refreshKey by remember { mutableIntStateOf(0) }
            // Keyed on refreshKey, so the package query runs once per key value: at first
            // composition and after each Refresh tap, not on every recomposition.
            val installedApps = remember(refreshKey) { loadInstalledApps() }
            var selectedApp by remember { mutableStateOf<InstalledApp?>(null) }
            var customName by remember { mutableStateOf("") }
            var includeSystemApps by remember { mutableStateOf(false) }
            var searchQuery by remember { mutableStateOf("") }
            val blue = Color(0xFF0867C8)
            MaterialTheme(colorScheme = lightColorScheme(primary = blue)) {
                // Both filters rerun on each recomposition. For example, the query "mail" keeps an
                // app whose label or package id contains it in any letter case, and a blank query
                // keeps everything the system switch allows.
                val visibleApps = installedApps
                    .filter { includeSystemApps || !isSystemApp(it.packageId) }
                    .filter {
                        searchQuery.isBlank() ||
                        it.title.contains(searchQuery, ignoreCase = true) ||
                        it.packageId.contains(searchQuery, ignoreCase = true)
                    }
                // The options screen replaces the whole Scaffold while an app is selected, and the
                // BackHandler exists only in this branch. Back therefore clears the selection
                // instead of closing the activity.
                if (!selectedApp?.packageId.isNullOrBlank()) {
                    BackHandler { selectedApp = null; customName = "" }
                    AppOptionsScreen(
                        app = selectedApp!!,
                        customName = customName,
                        onCustomNameChange = { customName = it },
                        onExport = { name, _, shareNow ->
                            val app = selectedApp!!
                            saveInDownloads(app, safeName(name, app), shareNow)
                            selectedApp = null
                            customName = ""
                        },
                        onBack = { selectedApp = null; customName = "" }
                    )
                } else {
                Scaffold(
                    Modifier.fillMaxSize(),
                    topBar = {
                        Column(Modifier.fillMaxWidth().background(blue).padding(horizontal = 20.dp, vertical = 14.dp)) {
                            Text("Easy APK Extractor", fontWeight = FontWeight.Bold, color = Color.White)
                            Text("Choose an app to export", color = Color(0xFFE8F5E9), fontSize = 13.sp)
                        }
                    }
                ) { padding ->
                    Column(
                        Modifier
                            .padding(padding)
                            .padding(horizontal = 12.dp)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Card {
                            Column(Modifier.fillMaxWidth().padding(10.dp)) {
                                OutlinedTextField(
                                    value = searchQuery,
                                    onValueChange = { searchQuery = it },
                                    singleLine = true,
                                    label = { Text("Search installed apps") },
                                    modifier = Modifier.fillMaxWidth()
                                )
                                Row(
                                    Modifier.fillMaxWidth().padding(top = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(
                                        "Showing ${visibleApps.size} of ${installedApps.size} apps",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("System apps")
                                        Switch(
                                            checked = includeSystemApps,
                                            onCheckedChange = { includeSystemApps = it }
                                        )
                                        TextButton(onClick = { refreshKey++ }) {
                                            Text("Refresh")
                                        }
                                    }
                                }
                            }
                        }
                        if (busy) {
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                        Text(status, maxLines = 5)
                        Text("Installed apps", fontWeight = FontWeight.Bold)
                        LazyColumn(Modifier.weight(1f)) {
                            // Keying rows by package id keeps each row's remembered icon tied to
                            // its app when filtering or refresh reorders the list.
                            items(visibleApps, key = { it.packageId }) { app ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            selectedApp = app
                                            customName = app.title
                                        }
                                        .padding(vertical = 10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The icon is rendered once per package id and kept for as
                                    // long as the row stays composed, not redrawn on every
                                    // recomposition.
                                    val icon = remember(app.packageId) { getAppIconBitmap(app.packageId) }
                                    if (icon != null) {
                                        Image(
                                            bitmap = icon.asImageBitmap(),
                                            contentDescription = "${app.title} icon",
                                            modifier = Modifier.size(48.dp)
                                        )
                                    } else {
                                        // An empty spacer of the same size keeps titles aligned
                                        // when no icon could be loaded.
                                        Spacer(Modifier.size(48.dp))
                                    }
                                    Column(Modifier.weight(1f)) {
                                        Text(app.title, fontWeight = FontWeight.SemiBold)
                                        Text(app.packageId, style = MaterialTheme.typography.bodySmall)
                                        Text(
                                            if (app.isSplit) "Split APK • ZIP backup" else "Single APK",
                                            color = blue,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
                }
            } // MaterialTheme
        }
    }

    /**
     * Draws the app's icon drawable into a fixed 96x96 ARGB bitmap so that Compose can show any
     * drawable type. Any exception, such as an unknown package, gives null.
     */
    fun getAppIconBitmap(packageId: String): Bitmap? {
        return try {
            val drawable = packageManager.getApplicationIcon(packageId)
            val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bmp
        } catch (_: Exception) { null }
    }

    /**
     * Cleans the name the user typed and appends app.extension. For example, " My:App.apk "
     * becomes "My_App" before the extension. Trailing dots and spaces go first, so "foo.APK." also
     * ends as "foo". If nothing is left, the label is used with every character outside letters,
     * digits, dot, underscore, space and hyphen replaced, and the package id is used if that is
     * blank too.
     */
    fun safeName(raw: String, app: InstalledApp): String {
        val sanitized = raw.trim()
            .replace(Regex("[\\/:*?\"<>|]"), "_")
            .trimEnd('.', ' ')
            .replace(Regex("(?i)\\.(apk|zip)$"), "")
            .trim()
        val base = sanitized.ifBlank {
            app.title.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifBlank { app.packageId }
        }
        return base + app.extension
    }

    /** Returns true when an app is a preinstalled system app. */
    fun isSystemApp(packageId: String): Boolean {
        // A package that can no longer be looked up counts as non-system, so it stays visible with
        // the switch off.
        return try {
            val applicationInfo = packageManager.getApplicationInfo(packageId, 0)
            (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Skips entries with no readable sourceDir, because export copies that file directly. Apps
     * without splits get an empty list, and the result is sorted by lower-cased label.
     */
    private fun loadInstalledApps(): List<InstalledApp> = packageManager
        .getInstalledApplications(PackageManager.GET_META_DATA)
        .mapNotNull { applicationInfo ->
            val source = applicationInfo.sourceDir
            if (source == null || !File(source).canRead()) return@mapNotNull null

            InstalledApp(
                title = applicationInfo.loadLabel(packageManager).toString(),
                packageId = applicationInfo.packageName,
                base = source,
                splits = applicationInfo.splitSourceDirs?.toList().orEmpty()
            )
        }
        .sortedBy { it.title.lowercase() }

    /**
     * Runs the copy on a plain Thread so file and ZIP I/O stay off the main thread. Every state
     * change is posted back with runOnUiThread.
     */
    fun saveInDownloads(app: InstalledApp, name: String, shareWhatsApp: Boolean) {
        busy = true
        status = "Exporting ${app.title}..."
        Thread {
            val mime = if (app.isSplit) "application/zip" else "application/vnd.android.package-archive"
            var output: Uri? = null
            try {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/EasyAPKExtractor")
                    // IS_PENDING 1 keeps the new Downloads entry hidden from other apps until the
                    // bytes are complete. It is cleared after the stream closes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                output = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: error("Cannot create download file")
                // use always returns Unit, so the elvis branch runs only when openOutputStream
                // itself returns null.
                contentResolver.openOutputStream(output)?.use { out ->
                    if (app.isSplit) {
                        ZipOutputStream(out).use { zip ->
                            (listOf(app.base) + app.splits).forEachIndexed { index, path ->
                                val entryName = if (index == 0) "base.apk" else "split_${index}_${File(path).name}"
                                zip.putNextEntry(ZipEntry(entryName))
                                File(path).inputStream().use { input -> input.copyTo(zip) }
                                zip.closeEntry()
                            }
                        }
                    } else {
                        File(app.base).inputStream().use { input -> input.copyTo(out) }
                    }
                } ?: error("Cannot open output stream")
                val pendingDone = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                contentResolver.update(output, pendingDone, null, null)
                // The display name is read back because MediaStore can store a different name than
                // the one requested. If the query gives nothing, the requested name is shown.
                val savedName = contentResolver.query(output, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    ?: name
                // Sharing is started from this UI-thread block, so any exception it raises is not
                // caught by the worker's catch. shareToWhatsApp handles its own failures.
                runOnUiThread {
                    lastSavedUri = output
                    lastMime = mime
                    status = "Saved: Downloads/EasyAPKExtractor/$savedName"
                    if (shareWhatsApp) shareToWhatsApp(output, mime)
                }
            } catch (error: Exception) {
                // Remove the pending Downloads row when the export fails.
                if (output != null) contentResolver.delete(output, null, null)
                runOnUiThread { status = "Export failed: ${error.message}" }
            } finally {
                // This post is queued after the success or failure post, so busy turns off only
                // after the final status has been set.
                runOnUiThread { busy = false }
            }
        }.start()
    }

    /**
     * Builds a SEND intent limited to one fixed package and grants the receiver read access to the
     * MediaStore URI. It must run on the UI thread because it writes status.
     */
    fun shareToWhatsApp(uri: Uri, mime: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setPackage("com.whatsapp")
        }
        try {
            startActivity(intent)
        } catch (_: Exception) {
            try {
                // Fall back to Android's own share sheet instead of failing.
                intent.setPackage(null)
                startActivity(Intent.createChooser(intent, "Share APK or ZIP"))
                status = "WhatsApp unavailable or does not accept this file type; choose another app."
            } catch (e: Exception) {
                status = "Sharing unavailable: ${e.message}"
            }
        }
    }
}
