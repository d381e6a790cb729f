/*
 * Receives the messages that a MixinHandler dispatches on its looper thread.
 */
package cn.teltatra.dubbing_lib.callback

import android.os.Message

interface MixinHandlerCallback {
    fun onHandleMessage(msg: Message)
}
