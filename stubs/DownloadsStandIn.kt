// Stand-in for Android's MediaStore Downloads provider (authority "media"), which Robolectric lacks.
// Keeps one row per inserted download and writes its bytes to a real file under the folder named by
// the system property downloads.dir (default target/downloads), at <relative path>/<display name>.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class DownloadsStandIn : ContentProvider() {
    val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L
    private lateinit var folder: File

    override fun onCreate(): Boolean {
        folder = File(System.getProperty("downloads.dir", "target/downloads"))
        return true
    }

    fun fileOf(row: ContentValues) =
        File(File(folder, row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty()), row.getAsString(MediaColumns.DISPLAY_NAME))

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        // Like Android, a name taken in the same folder becomes "name (1).ext", "name (2).ext", ...
        val wanted = row.getAsString(MediaColumns.DISPLAY_NAME)
        val stem = wanted.substringBeforeLast('.')
        val ext = wanted.removePrefix(stem)
        var n = 0
        while (fileOf(row).exists()) row.put(MediaColumns.DISPLAY_NAME, "$stem (${++n})$ext")
        fileOf(row).apply { parentFile!!.mkdirs(); createNewFile() }
        val id = nextId++
        rows[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(rows.getValue(ContentUris.parseId(uri))), ParcelFileDescriptor.parseMode(mode))

    /**
     * Ignores the selection, where MediaStore applies it; an unknown id updates nothing.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    /**
     * Ignores selection, selectionArgs and sortOrder and returns at most the row whose id ends the
     * uri, whereas MediaStore filters by the selection.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): MatrixCursor {
        val row = rows[ContentUris.parseId(uri)]
        val columns = projection ?: row?.keySet()?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { if (row != null) addRow(columns.map { row.get(it) }) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        fileOf(row).delete()
        return 1
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaColumns.MIME_TYPE)
}
