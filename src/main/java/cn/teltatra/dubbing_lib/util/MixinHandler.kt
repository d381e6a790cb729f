/*
 * Forwards each message it receives to a callback that it holds only weakly, so queued messages
 * never keep that callback reachable.
 */
package cn.teltatra.dubbing_lib.util

import android.os.Handler
import android.os.Message

import cn.teltatra.dubbing_lib.callback.MixinHandlerCallback

import java.lang.ref.WeakReference

class MixinHandler<in T : MixinHandlerCallback>(callback: T) : Handler() {
    private val callback: WeakReference<T> = WeakReference<T>(callback)

    override fun handleMessage(msg: Message) {
        // Once the callback has been garbage-collected, messages are dropped without notice.
        if (callback.get() != null) {
            callback.get()?.onHandleMessage(msg)
        }
    }
}
