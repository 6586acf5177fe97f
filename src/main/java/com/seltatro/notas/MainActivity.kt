/*
 * Launches the app's Compose UI, drawing edge to edge and setting NotasRoot as the activity's
 * whole content.
 */
package com.seltatro.notas

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { NotasRoot() }
    }
}
