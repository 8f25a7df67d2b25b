/*
 * Ignores its arguments and returns readings for CPU time, memory and processor count as a map.
 */
package expo.modules.nechatlist

import android.os.Debug
import android.os.Process
import kotlin.jvm.functions.Function1

/**
 * Process memory and CPU snapshot.
 */
internal object MemoryStatsFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val memoryInfo = Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }
    // totalPss is in kilobytes, so 51200 becomes 50.0 MB; native heap size is in bytes, so 1048576
    // becomes 1.0.
    return mapOf(
      "cpuTimeMs" to Process.getElapsedCpuTime().toDouble(),
      "pssMB" to memoryInfo.totalPss / 1024.0,
      "nativeHeapMB" to Debug.getNativeHeapAllocatedSize() / (1024.0 * 1024.0),
      "processorCount" to Runtime.getRuntime().availableProcessors()
    )
  }
}
