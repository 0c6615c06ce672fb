/*
 * Runs a background coroutine that keeps reading MIDI bytes for one port from a DataReceiver and
 * forwards each chunk to the receivers attached through onConnect, stamped with System.nanoTime.
 * The read loop starts in the constructor, so reading begins as soon as the port exists. The
 * closed flag is shared by close(), onConnect and the read loop. Whichever of close() or a read
 * IOException sets it first also posts one port-closed notice to the listener on the executor.
 */
package com.draratro.spatialsound.usbdriver.midi

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import midi.AudioEffects
import midi.AudioProcessor
import midi.DataReceiver
import usbmidi.MidiReceiver

class MidiOutputPort(
    val portNumber: Int,
    val deviceId: Int,
    private val listener: PortStateListener?,
    private val executor: ExecutorService,
    private val dataReceiver: DataReceiver
) : AudioProcessor(), Closeable {
    private val receivers = AudioEffects()
    private val readCount = AtomicInteger()
    private val closed = AtomicBoolean(false)
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    init {
        startReadLoop()
    }

    /**
     * Checks if this output port is closed.
     */
    val isClosed: Boolean
        get() = closed.get()

    /**
     * Closes the MIDI output port.
     * Stops data reception and cleanup resources.
     */
    override fun close() {
        // compareAndSet lets only the first closer, close() or the read loop's error path, cancel
        // and notify, so the listener gets at most one closed event.
        if (closed.compareAndSet(false, true)) {
            scope.cancel()
            // Blocks the caller until the read loop's coroutine has finished, so no send to
            // receivers starts after close() returns.
            runBlocking {
                scope.coroutineContext[Job]?.join()
            }

            val info = MidiDeviceInfo.PortInfo(
                2,
                portNumber,
                ""
            )
            try {
                // The listener runs on the executor, not the closing thread; if the executor
                // rejects the task, the notice is dropped and only logged.
                executor.execute {
                    listener?.onPortStateChanged(info, deviceId, false)
                }

            } catch (e: RejectedExecutionException) {
                Log.w(TAG, "Could not notify port state change for closing output port $portNumber:$deviceId, executor is shutting down")
            }
        }
    }

    @Throws(IOException::class)
    override fun onConnect(receiver: MidiReceiver) {
        if (closed.get()) {
            throw IOException("Failed to connect receiver: MIDI Output Port is closed")
        }
        receivers.sender().connect(receiver)
    }

    private fun startReadLoop() {
        scope.launch {
            val buffer = ByteArray(1024)
            try {
                // Stops on cancellation or when closed is set; a read that returns zero or less
                // just loops again without sending.
                while (isActive && !closed.get()) {
                    val numRead = dataReceiver.read(
                        portNumber,
                        buffer,
                        100
                    )
                    if (numRead > 0) {
                        readCount.addAndGet(numRead)
                        // Only the first numRead bytes go out: a 3-byte read forwards buffer
                        // indices 0 to 2, even if older bytes remain after them.
                        receivers.send(buffer, 0, numRead, System.nanoTime())
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "Error reading MIDI data", e)
                // After an IOException the loop ends for good; setting closed here makes later
                // onConnect calls throw.
                if (closed.compareAndSet(false, true)) {
                    val info = MidiDeviceInfo.PortInfo(
                        2,
                        portNumber,
                        ""
                    )
                    try {
                        executor.execute {
                            listener?.onPortStateChanged(info, deviceId, false)
                        }

                    } catch (e: RejectedExecutionException) {
                        Log.w(TAG, "Could not notify port state change for output port $portNumber:$deviceId (error handler), executor is shutting down")
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "MidiOutputPort"
    }
}
