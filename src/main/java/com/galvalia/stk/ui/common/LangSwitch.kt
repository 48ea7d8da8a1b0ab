package com.galvalia.stk.ui.common

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.galvalia.stk.util.I18n

/** Switches the app between Chinese and English; shows the language it switches to. */
@Composable
fun LangSwitch() {
    TextButton(onClick = { I18n.lang = if (I18n.zh) "en" else "zh" }) {
        Text(if (I18n.zh) "EN" else "中文", color = Color.White)
    }
}
