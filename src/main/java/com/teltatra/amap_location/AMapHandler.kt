/*
 * Serves the "amap_location" channel. On startLocation it builds a location client on first use,
 * configures it from the call's arguments and registers itself as the listener. Each successful
 * fix goes back to Dart as a "location" call carrying the fix's JSON text. closeLocation tears the
 * client down, so the next start builds a fresh one. The client field is the only state shared by
 * the channel calls and the listener.
 */
package com.teltatra.amap_location

import android.os.Build
import android.util.Log

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AMapHandler(private val flutterState: FlutterState) :
    MethodChannel.MethodCallHandler,
    AMapLocationListener {

    /**
     * Null until the first startLocation and again after closeLocation; a repeated startLocation
     * reuses the existing client and only replaces its options.
     */
    private var client: AMapLocationClient? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {


        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "startLocation" -> {
                if (client == null) {
                    client = AMapLocationClient(flutterState.context)
                }
                // A missing argument or an out-of-range locationMode throws inside
                // getFromMethodCall, so Dart gets error code "1000" with the exception message and
                // the client is not started.
                try {
                    val mLocationOption = getFromMethodCall(call)
                    client?.setLocationOption(mLocationOption)
                    client?.setLocationListener(this)
                    client?.startLocation() //启动定位
                } catch (e: Exception) {
                    result.error("1000", e.message, null)
                    return
                }
                result.success("success")
            }
            "closeLocation" -> {
                stopLocation()
                result.success("success")
            }
            else -> {
                result.notImplemented()
            }
        }


    }

    /**
     * A null location is ignored, and a fix with a non-success error code is only logged, so Dart
     * hears nothing about failed fixes.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        location?.apply {
            if (errorCode == AMapLocation.LOCATION_SUCCESS) {
                flutterState.methodChannel.invokeMethod(
                    "location",
                    toJson(1).toString()
                )
            } else {
                Log.e(
                    "AmapError",
                    "location Error, ErrCode:"
                            + errorCode + ", errInfo:"
                            + errorInfo
                )
            }
        }
    }


    private fun stopLocation() {
        client?.stopLocation() //停止定位
        client?.onDestroy() //销毁定位客户端。
        client = null
    }

    /**
     * 将插件传入的参数转化为高德定位参数
     */
    private fun getFromMethodCall(call: MethodCall): AMapLocationClientOption {
        // Every key must be present, because each !! throws on a missing one. Numbers are read as
        // Number so a Dart int or double both work; for example 2000.0 becomes 2000L. locationMode
        // indexes the enum by declaration order, so 0 picks its first constant.
        return AMapLocationClientOption().apply {
            isOnceLocation = call.argument<Boolean>("isOnceLocation")!!
            isNeedAddress = call.argument<Boolean>("isNeedAddress")!!
            isMockEnable = call.argument<Boolean>("mockEnable")!!
            interval = call.argument<Number>("locationInterval")!!.toLong()
            httpTimeOut = call.argument<Number>("locationTimeOut")!!.toLong()
            locationMode =
                AMapLocationClientOption.AMapLocationMode.values()[call.argument<Number>("locationMode")!!.toInt()]
        }
    }
}
