package com.galvalia.stk

import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts a stand-in server of stubs/<name>/server.py on a free port of 127.0.0.1 for a test;
 * the server prints "LISTENING <port>" once it accepts connections.
 */
class Stub private constructor(private val process: Process, val port: Int) : Closeable {
    val url: String get() = "http://127.0.0.1:$port/"

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }

    companion object {
        fun start(name: String, vararg args: String): Stub {
            val script = File("stubs/$name/server.py").absoluteFile
            val p = ProcessBuilder(listOf("python3", "-u", script.path, "--port", "0") + args)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val line = p.inputStream.bufferedReader().readLine()
                ?: error("stub $name ended: exit ${p.waitFor()}")
            val port = line.removePrefix("LISTENING ").trim().toInt()
            return Stub(p, port)
        }
    }
}
