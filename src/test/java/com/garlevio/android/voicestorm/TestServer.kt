package com.garlevio.android.voicestorm

import android.os.Looper
import com.garlevio.dsapi.v1.auth.SessionContext
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/** Runs each test against a fresh stand-in server from stubs/ on a free port of this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    private lateinit var server: Process

    @Before
    fun startServer() {
        // Port 0 makes the system pick a free port. The socket is closed so the server can bind
        // that port.
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("python3", "stubs/server/server.py", "$port").redirectErrorStream(true).start()
        // Blocks until the server prints its first line, and fails the test unless that line
        // starts with "listening".
        check(server.inputStream.bufferedReader().readLine().startsWith("listening")) { "stand-in server did not start" }
        SessionContext.from(VoiceStormApp.getAppContext()).host = "http://127.0.0.1:$port"
    }

    @After
    fun stopServer() {
        server.destroy()
    }

    /** Runs the block with the app pointed at a port where no server listens. */
    fun unreachable(block: () -> Unit) {
        val session = SessionContext.from(VoiceStormApp.getAppContext())
        val host = session.host
        // No server listens on port 1, so calls fail with an IOException and come back as
        // retryable errors.
        session.host = "http://127.0.0.1:1"
        block()
        session.host = host
    }
}

/** Runs the main looper, 10 ms of its clock at a time, until the condition holds while requests finish in the background. */
fun await(condition: () -> Boolean) {
    // At most 10 seconds of real time.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Advances Robolectric's main looper by 10 ms, so values posted to LiveData are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // The real sleep gives executor threads time to finish their requests.
        Thread.sleep(10)
    }
}
