package com.belvanex.easyapkextractor

data class InstalledApp(
    val title: String,
    val packageId: String,
    val base: String,
    val splits: List<String>
) {
    val isSplit: Boolean get() = splits.isNotEmpty()
    /**
     * Any split APK makes the export name end in .zip.
     */
    val extension: String get() = if (isSplit) ".zip" else ".apk"
    /**
     * Example: title "My App!" with no splits gives "My App_.apk".
     */
    val suggestedName: String
        get() {
            // File-safe title; falls back to the package id when nothing usable is left
            val safe = title.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifBlank { packageId }
            return "$safe$extension"
        }
}
