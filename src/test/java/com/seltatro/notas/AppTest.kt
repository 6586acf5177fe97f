package com.seltatro.notas

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallOpensOnSettings() {
        rule.onNodeWithText("Salvar").assertExists()
    }
    @Test fun second() {
        rule.onNodeWithText("Salvar").assertExists()
    }
}
