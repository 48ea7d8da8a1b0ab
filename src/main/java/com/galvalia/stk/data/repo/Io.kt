/*
 * Runs the block on the IO dispatcher and wraps its value in a Result; cancellation is rethrown,
 * and other exceptions become failures with a user-facing ApiException.
 */
package com.galvalia.stk.data.repo

import com.galvalia.stk.util.tr
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 统一 I/O 封装：捕获失败 → `Result.failure`；协程取消正常传播，从不伪装成失败。 */
internal suspend fun <T> io(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
    try {
        Result.success(block())
    } catch (c: CancellationException) {
        // Must precede the Exception catch, since this CancellationException is itself an
        // Exception.
        throw c                               // 协程取消 / 超时 必须重抛，不能当普通错误
    } catch (e: ApiException) {
        Result.failure(e)                     // 已是面向用户的业务错误，原样带出
    } catch (e: IOException) {
        // A present message is appended in parentheses, e.g. "Cannot connect… (timeout)".
        Result.failure(ApiException(tr(
            "无法连接服务器，请检查网络",
            "Cannot connect to the server. Check the network",
        ) + (e.message?.let { " ($it)" } ?: "")))
    } catch (e: Exception) {   // 载荷/解析/空指针等「其它」错，给可读提示而不闪退
        // With a null message, the class name is used instead, e.g. "Data error:
        // NullPointerException".
        Result.failure(ApiException(
            tr("资料错误：", "Data error: ") + (e.message ?: e::class.java.simpleName)))
    }
}
