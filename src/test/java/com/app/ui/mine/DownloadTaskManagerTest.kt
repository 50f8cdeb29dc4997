/*
 * Checks that DownloadTaskManager keeps tasks by downloadId across fresh instances: manager()
 * builds a new one for every call, so each read sees only what was stored. The second update
 * overwrites the first, findTask returns every field, and delete reports true once, then false.
 */
package com.app.ui.mine

import androidx.test.core.app.ApplicationProvider
import app.download.manager.DownloadTask
import app.download.manager.DownloadTaskManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppTest

class DownloadTaskManagerTest : AppTest() {
    private fun manager() = DownloadTaskManager(ApplicationProvider.getApplicationContext())

    @Test
    fun loadUpdateDelete() {
        val t = DownloadTask().apply {
            downloadId = "id1"; url = "u"; fileName = "f.apk"; saveDirPath = "/d"; totalSize = 10
        }
        manager().update(t)
        t.completedSize = 10
        t.downloadStatus = 1
        manager().update(t)
        val loaded = manager().findTask("id1")
        // Sizes are expected as 10L, since a boxed Long never equals an Int 10 in list equality.
        assertEquals(listOf<Any?>("u", "f.apk", "/d", 10L, 10L, 1),
            listOf<Any?>(loaded.url, loaded.fileName, loaded.saveDirPath, loaded.totalSize, loaded.completedSize, loaded.downloadStatus))
        assertTrue(manager().delete(t))
        assertNull(manager().findTask("id1"))
        assertFalse(manager().delete(t))
    }
}
