/*
 * Shows one centred, muted line of text that fills all the space it is given.
 */
package com.galvalia.stk.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A short text in the middle of the free space, e.g. while loading. */
@Composable
fun CenterMessage(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its settings apply before fillMaxSize and the 24 dp
    // inset.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        // TextAlign.Center also centres each wrapped line.
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
