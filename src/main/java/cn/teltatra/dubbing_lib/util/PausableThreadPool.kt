package cn.teltatra.dubbing_lib.util

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A pool of n threads; tasks beyond them wait in order.
 */
class PausableThreadPool(n: Int) : ThreadPoolExecutor(n, n, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
