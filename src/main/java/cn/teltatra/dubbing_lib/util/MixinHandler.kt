package cn.teltatra.dubbing_lib.util

import android.os.Handler
import android.os.Message

import cn.teltatra.dubbing_lib.callback.MixinHandlerCallback

import java.lang.ref.WeakReference

/**
 * Holds its target only weakly, so a pending message does not keep the callback alive; messages
 * arriving after it is collected are dropped.
 */
class MixinHandler<in T : MixinHandlerCallback>(util: T) : Handler() {
    private val plugin: WeakReference<T> = WeakReference<T>(util)

    override fun handleMessage(msg: Message) {
        if (plugin.get() != null) {
            plugin.get()?.onHandleMessage(msg)
        }
    }
}
