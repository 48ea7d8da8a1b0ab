/*
 * Defines the brand colours and one fixed light Material3 colour scheme, which KaidanTheme applies
 * with default typography to any composable content. The brand constants are public for direct
 * use. The scheme itself is private and is reachable only through KaidanTheme.
 */
package com.galvalia.stk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/*
 * アプリのカラーテーマ（Material3・ライトのみ）。
 *  - #6A35B5 BrandBlue … プライマリ
 *  - #45207F BrandBlueDark … プライマリコンテナ上の文字色
 *  - #F28C28 BrandOrange … セカンダリ
 *  - #F3F5F9 PageGrey … ページ背景
 * ライト固定（ダークは非対応）。
 */
val BrandBlue = Color(0xFF6A35B5)

/** 濃い帯・プライマリコンテナ上の文字色。 */
val BrandBlueDark = Color(0xFF45207F)

/** 明るいブランド色。 */
val BrandBlueLight = Color(0xFF8A5CD6)

/** セカンダリ色。 */
val BrandOrange = Color(0xFFF28C28)

/** White text on the brand colour. */
val StkWhite = Color.White

/** Grey for hints (46% luminance). */
val Ink46 = Color(0xFF757575)

/** ページ背景。 */
val PageGrey = Color(0xFFF3F5F9)

/**
 * Each on-colour pairs with its background: white text on the primary and secondary colours, and
 * dark text on the white surface and the grey page background.
 */
private val LightColors =
    lightColorScheme(
        primary = BrandBlue,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFECE3F8),
        onPrimaryContainer = BrandBlueDark,
        // secondary はオレンジに振る。
        secondary = BrandOrange,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFFFE6CC),
        onSecondaryContainer = Color(0xFF5A2E00),
        // ページ背景＝PageGrey、surface＝白。
        background = PageGrey,
        onBackground = Color(0xFF1A1C20),
        surface = Color.White,
        onSurface = Color(0xFF1A1C20),
        surfaceVariant = Color(0xFFEBE7F2),
        onSurfaceVariant = Color(0xFF5B6270),
        error = Color(0xFFC62828),
        outline = Color(0xFFB4BCCB),
    )

@Composable
fun KaidanTheme(content: @Composable () -> Unit) {
    // No dark scheme or dynamic colour is chosen, so the theme stays the same whatever the system
    // settings are.
    MaterialTheme(colorScheme = LightColors, typography = Typography(), content = content)
}
