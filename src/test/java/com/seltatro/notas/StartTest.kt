/*
 * Checks that an app with saved settings starts on the note list and has enqueued exactly one
 * periodic work item named sync-periodic.
 */
package com.seltatro.notas

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltatro.notas.domain.Settings
import com.seltatro.notas.domain.SettingsRepository
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    // A fresh install opens on Settings: UserFlowTest starts there.
    @Test fun opensOnTheListOnceConfigured() {
        // The settings are stored before the activity launches, so the first screen already sees a
        // configured app.
        runBlocking { SettingsRepository(ApplicationProvider.getApplicationContext<Application>()).save(Settings("http://127.0.0.1:1", "t")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) {
                // Robolectric's main looper is paused, so each poll advances it by 50 ms to let
                // composition and delayed work run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                rule.onAllNodesWithText("Nova nota").fetchSemanticsNodes().isNotEmpty()
            }
            val periodic = WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork("sync-periodic").get()
            // Exactly one work item under that name, waiting to run.
            assertEquals(listOf(WorkInfo.State.ENQUEUED), periodic.map { it.state })
        }
    }
}
