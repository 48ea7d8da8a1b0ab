/*
 * Represents a download as idle, in progress with byte counts, finished with its file, or failed
 * with a message.
 */
package com.galvalia.stk.update

import java.io.File

/** ダウンロードの現在状態。 */
sealed interface DownloadState {
    data object Idle : DownloadState

    data class Downloading(val progress: Float, val done: Long, val total: Long) : DownloadState

    /** ダウンロード完了。 */
    data class Ready(val file: File) : DownloadState

    data class Failed(val message: String) : DownloadState
}
