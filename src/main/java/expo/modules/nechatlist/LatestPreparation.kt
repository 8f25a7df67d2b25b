/*
 * Coalesces submitted jobs on the executor, running at most one drain loop at a time.
 */
package expo.modules.nechatlist

import android.util.Log

import java.util.concurrent.Executor

// Runs submitted jobs one at a time, keeping only the most recent one while busy.
class LatestPreparation(private val executor: Executor) {
  private var pending: (() -> Unit)? = null
  private var running = false

  @Synchronized
  fun submit(job: () -> Unit) {
    pending = job
    // While a loop runs it will pick up this job after the current one, replacing any older queued
    // job.
    if (running) return
    running = true
    executor.execute {
      while (true) {
        val next = synchronized(this) {
          pending.also {
            pending = null
            // Clearing running under the same lock as the empty check means a concurrent submit
            // starts a new loop instead of being lost.
            if (it == null) running = false
          }
        } ?: break
        try {
          next()
        } catch (error: Exception) {
          // A failed job is logged and the loop moves on to the next queued job.
          Log.e("NechatLayout", "Preparation failed", error)
        }
      }
    }
  }

  @Synchronized
  fun cancel() {
    // Drops only the queued job; a job already running finishes.
    pending = null
  }
}
