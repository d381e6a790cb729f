/*
 * Hosts a native map inside a Flutter platform view and drives it from a channel owned by that
 * view. The constructor only wraps a MapView in a FrameLayout and opens the channel. The map
 * itself comes up when Dart sends onCreate, and Dart must then relay onResume, onPause and
 * onDestroy to keep the MapView's lifecycle in step. setMarkers stores the marker maps and draws
 * them. That stored list is later searched by title when a marker's info window is drawn, and the
 * window's guide link sends the matching map back to Dart.
 */
package com.teltatra.amap_location

import android.content.Context
import android.graphics.Paint
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * One instance per platform view; the view id makes its channel name unique, so several maps can
 * talk to Dart independently.
 */
class AMapView(
    private val context: Context,
    messenger: BinaryMessenger,
    id: Int,
    params: Any?
) : PlatformView, MethodChannel.MethodCallHandler, AMap.OnMyLocationChangeListener, AMap.InfoWindowAdapter {
    private val TAG = "AMapView"

    private var frameLayout: FrameLayout? = null
    private var mapView: MapView? = null
    private var aMap: AMap? = null
    /**
     * Set once the first location fix has centred the camera; cleared again by dispose.
     */
    private var firstMove = false
    /**
     * The last list given to setMarkers; render looks up the title, content and tel texts for a
     * marker in it.
     */
    private var mMarkers: List<Map<String, Any?>>? = null
    private var infoWindow: View? = null

    private var methodChannel: MethodChannel? = null


    init {
        this.frameLayout = FrameLayout(context)
        this.frameLayout!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        this.mapView = MapView(context)
        this.mapView!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        this.frameLayout!!.addView(mapView)
        methodChannel = MethodChannel(messenger, "com.teltatra.mapView/map_view_$id")
        methodChannel?.setMethodCallHandler(this)
    }

    override fun getView(): View {
        return frameLayout!!
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "onCreate" -> {
                createMapView()
                result.success(true)
            }
            "onResume" -> {
                mapView?.onResume()
                result.success(true)
            }
            "onPause" -> {
                mapView?.onPause()
                result.success(true)
            }
            "onDestroy" -> {
                dispose()
                result.success(true)
            }
            "setMarkers" -> {
                // A missing "markers" argument throws here, before any result is sent.
                setMarkers(call.argument<List<Map<String, Any?>>>("markers")!!)
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Clears the location listener before dropping aMap, so no further location callbacks reach
     * this view; mapView is destroyed before its reference is released, and the channel lets go
     * of this view.
     */
    override fun dispose() {
        methodChannel?.setMethodCallHandler(null)
        firstMove = false
        mMarkers = null
        // After one pass every field is null, so a second dispose, whether from Flutter or from a
        // Dart onDestroy call, skips these blocks.
        if (frameLayout != null) {
            frameLayout!!.removeView(mapView)
            frameLayout = null
        }
        if (aMap != null) {
            aMap?.setOnMyLocationChangeListener(null)
            aMap = null
        }
        if (mapView != null) {
            mapView!!.onDestroy()
            mapView!!.removeAllViews()
            infoWindow = null
            mapView = null
        }
    }

    override fun onMyLocationChange(location: Location) {
        // Only the first fix moves the camera, to zoom 14 over that position with both angles at
        // 0; later fixes leave the camera alone.
        if (!firstMove) {
            val cameraPosition =
                CameraPosition(LatLng(location.latitude, location.longitude), 14f, 0f, 0f)
            aMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            firstMove = true
        }
    }

    override fun getInfoWindow(marker: Marker?): View {
        // One inflated view is reused for every marker and refilled by render on each call.
        if (infoWindow == null) {
            infoWindow = LayoutInflater.from(context).inflate(R.layout.custom_info_window, null)
        }
        render(marker, infoWindow)
        return infoWindow!!
    }

    override fun getInfoContents(marker: Marker?): View? {
        return null
    }


    private fun createMapView() {
        // Passes null because there is no saved instance state. Until this runs aMap stays null,
        // so marker and listener calls made before onCreate never reach the map.
        mapView?.onCreate(null)
        if (aMap == null) {
            // Fetched only once, so a repeated onCreate keeps the same map object.
            aMap = mapView?.map
        }
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.showMyLocation(true)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.dog))
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
        aMap?.setMyLocationStyle(myLocationStyle)
        aMap?.isMyLocationEnabled = true
        aMap?.uiSettings?.isMyLocationButtonEnabled = true
        aMap?.setOnMyLocationChangeListener(this)
        aMap?.setInfoWindowAdapter(this)
    }

    /**
     * mMarkers is replaced even when aMap is null, so markers sent before onCreate are remembered
     * for render but not drawn.
     */
    private fun setMarkers(markers: List<Map<String, Any?>>) {
        mMarkers = markers
        aMap?.run {
            val options = markers.map {
                MarkerOptions()
                    .position(
                        LatLng(
                            it["lat"].toString().toDouble(),
                            it["lon"].toString().toDouble()
                        )
                    )
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.i2))
                    .title(it["title"].toString())
            }
            addMarkers(ArrayList(options), false)
        }
    }

    /**
     * Fills the shared info window for this marker: the close icon hides the window, and the first
     * stored map whose title string equals the marker's title supplies the texts, so with
     * duplicate titles the earliest entry wins.
     */
    private fun render(marker: Marker?, view: View?) {
        val title = view?.findViewById<TextView>(R.id.tv_title)
        val content = view?.findViewById<TextView>(R.id.tv_content)
        val tel = view?.findViewById<TextView>(R.id.tv_tel)
        val close = view?.findViewById<ImageView>(R.id.img_close)
        close?.setOnClickListener {
            marker?.hideInfoWindow()
        }
        val guide = view?.findViewById<TextView>(R.id.tv_guide)
        guide?.paint?.flags = Paint.UNDERLINE_TEXT_FLAG


        val info = mMarkers?.let { markers ->
            markers.firstOrNull {
                it["title"].toString() == marker?.title
            }
        }
        info?.let {
            title?.text = it["title"].toString()
            content?.text = "地址：${it["content"]}"
            tel?.text = "电话：${it["tel"]}"
            // The whole matching map is sent as the argument of the "guide" call, including lat,
            // lon and any other keys Dart supplied.
            guide?.setOnClickListener {
                methodChannel?.invokeMethod(
                    "guide",
                    info
                )
            }
        }
    }
}
