/*
 * Checks that preparing storage on Robolectric's single external files volume creates the
 * CheckIfRealImages folder, and that the service's count and delete helpers act on that folder.
 */
package com.torroren.android.sdk.scan.session.storage

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageServiceTest {

    @Test
    fun preparesTheImageFolderOnTheOnlyVolumeAndItsHelpersCountAndDelete() {
        val app = RuntimeEnvironment.getApplication()
        val storage = StorageService_.getInstance_(app)

        val result = storage.prepareStorage()
        assertEquals(StorageService.StorageStatus.OK, result.status)
        assertFalse(result.usingExternal)
        val folder = File(result.path)
        // The expected folder is the first entry of getExternalFilesDirs, reached through the
        // service's coreLegacy context.
        assertEquals(File(storage.coreLegacy.context.getExternalFilesDirs(null)[0], "CheckIfRealImages"), folder)
        assertTrue(folder.isDirectory)

        File(folder, "1.png").writeText("a")
        File(folder, "2.png").writeText("b")
        File(folder, "nested").mkdir()
        File(folder, "nested/3.png").writeText("c")
        // The expected count of 3 is the three files, including the nested one, so the nested
        // directory itself is not counted.
        assertEquals(3, storage.countEntries(result.path))
        storage.deleteRecursively(result.path)
        assertFalse(folder.exists())
        // Counting a folder that no longer exists gives 0 rather than failing.
        assertEquals(0, storage.countEntries(result.path))
    }
}
