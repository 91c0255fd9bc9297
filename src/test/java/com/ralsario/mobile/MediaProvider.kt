/*
 * Keeps each inserted row as an empty file in its own temp folder, named by row number. The app
 * can then write an image through openFile and read its path back through the _data column of
 * query. update and delete change nothing.
 */
package com.ralsario.mobile

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files

/** Plays MediaStore's provider, which Robolectric lacks: each inserted image is a file. */
class MediaProvider : ContentProvider() {
    private val dir = Files.createTempDirectory("media").toFile()

    override fun onCreate() = true

    /**
     * The row number is the count of files so far, so the first insert gives 0 and the second 1;
     * nothing is removed, so numbers do not repeat.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${dir.list()!!.size}").also { file(it).createNewFile() }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(file(uri).path)) }

    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 1

    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null

    /**
     * Every URI must end in a row number from insert.
     */
    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
}
