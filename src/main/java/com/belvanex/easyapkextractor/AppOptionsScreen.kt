/*
 * Renders the export screen for one app without keeping any state of its own. The caller owns the
 * typed name, receives every edit through onCustomNameChange, and gets the name back when either
 * export button is pressed, along with the app and a share flag. Leaving the screen goes only
 * through onBack.
 */
package com.belvanex.easyapkextractor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Export options for one app: the file name, then export it alone or export and share it.
 * A blank name saves as [InstalledApp.suggestedName], which the placeholder shows.
 */
@Composable
fun AppOptionsScreen(
    app: InstalledApp,
    customName: String,
    onCustomNameChange: (String) -> Unit,
    onExport: (name: String, app: InstalledApp, shareNow: Boolean) -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        Modifier.fillMaxSize(),
        topBar = {
            Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(horizontal = 8.dp, vertical = 6.dp)) {
                // Only this top-bar button leaves the screen here; this composable does not handle
                // the system back gesture.
                TextButton(onClick = onBack) { Text("← Back", color = Color.White) }
                Text(app.title, fontWeight = FontWeight.Bold, color = Color.White, modifier = Modifier.padding(horizontal = 12.dp))
            }
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(12.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(app.packageId)
            // Counts the base APK plus each split, so an app with two splits reads "ZIP of 3
            // APKs".
            Text(if (app.isSplit) "Split APK • saved as a ZIP of ${app.splits.size + 1} APKs" else "Single APK")
            // The value comes back from the caller, so typed text appears only if
            // onCustomNameChange feeds it into customName.
            OutlinedTextField(
                value = customName,
                onValueChange = onCustomNameChange,
                singleLine = true,
                label = { Text("File name") },
                placeholder = { Text(app.suggestedName) },
                modifier = Modifier.fillMaxWidth()
            )
            // customName goes out exactly as typed, even if blank or padded with spaces; the two
            // buttons differ only in the shareNow flag.
            Button(onClick = { onExport(customName, app, false) }, Modifier.fillMaxWidth()) {
                Text("Save to Downloads")
            }
            OutlinedButton(onClick = { onExport(customName, app, true) }, Modifier.fillMaxWidth()) {
                Text("Save and share")
            }
        }
    }
}
