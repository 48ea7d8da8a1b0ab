/*
 * Draws small pill-shaped coloured labels and maps each stock line status to a bilingual label
 * with its own text and background colours; StatusTag picks wording through tr and a colour pair,
 * then hands drawing to Tag.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.galvalia.stk.data.model.LineStatus
import com.galvalia.stk.util.tr

/**
 * Foreground colours for the status labels.
 */
private val OkGreen = Color(0xFF2E7D32)
private val ShortAmber = Color(0xFFB26A00)
private val OverRed = Color(0xFFC62828)

// Writes a non-negative quantity into the dialog field and puts the cursor at its end.
private fun setQty(v: MutableState<TextFieldValue>, x: Double) {
    // Negative input is clamped before formatting, so -2.5 writes the text of qty(0.0).
    val s = qty(x.coerceAtLeast(0.0))
    v.value = TextFieldValue(s, TextRange(s.length))
}

@Composable
fun Tag(text: String, fg: Color, bg: Color) {
    Text(
        text,
        modifier = Modifier.background(bg, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
fun StatusTag(s: LineStatus) {
    when (s) {
        LineStatus.PENDING -> Tag(tr("未扫", "To do"), Color(0xFF5F6676), Color(0xFFEEF1F6))
        LineStatus.SHORT   -> Tag(tr("不足", "Short"), ShortAmber, Color(0xFFFFF4E0))
        LineStatus.OK      -> Tag(tr("相符", "OK"), OkGreen, Color(0xFFE6F6EC))
        LineStatus.OVER    -> Tag(tr("超出", "Too many"), OverRed, Color(0xFFFDECEC))
    }
}
