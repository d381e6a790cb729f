/*
 * Tests the two parts of the amap_location plugin. AMapHandler, on the "amap_location" channel,
 * starts and closes location and forwards fixes as "location" calls. The AMapView platform view
 * with id 3 follows lifecycle calls, draws markers with custom info windows and reacts to the
 * first fix. ShadowAMap sits under AMap and Marker, logging placed markers and hidden info windows
 * into lists that attach clears before each test. Fixes and clicks are injected straight into the
 * handler and view, and private state such as the client, the map and the first-move flag is read
 * by reflection.
 */
package com.teltatra.amap_location

import android.location.Location
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import example.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Records the markers that the map places and the info windows hidden, and calls through to AMap;
 * named in robolectric.properties, so that every test shares one sandbox.
 */
@Implements(AMap::class)
class ShadowAMap {
    @RealObject
    private lateinit var real: AMap

    @Implementation
    fun addMarkers(options: ArrayList<MarkerOptions>, moveToCenter: Boolean): ArrayList<Marker> =
        reflector(MapCalls::class.java, real).addMarkers(options, moveToCenter).also { placed.addAll(it) }

    @Implements(Marker::class)
    class OfMarker {
        @RealObject
        private lateinit var real: Marker

        @Implementation
        fun hideInfoWindow() {
            hidden.add(real)
            reflector(MarkerCalls::class.java, real).hideInfoWindow()
        }
    }

    @ForType(AMap::class)
    interface MapCalls {
        @Direct
        fun addMarkers(options: ArrayList<MarkerOptions>, moveToCenter: Boolean): ArrayList<Marker>
    }

    @ForType(Marker::class)
    interface MarkerCalls {
        @Direct
        fun hideInfoWindow()
    }

    /**
     * Static, so the lists outlive each test in the shared sandbox; attach clears them first.
     */
    companion object {
        val placed = mutableListOf<Marker>()
        val hidden = mutableListOf<Marker>()
    }
}

@RunWith(RobolectricTestRunner::class)
class AmapLocationPluginTest {
    private lateinit var host: FlutterHost
    /**
     * Options that startLocation accepts; leaving out only "locationMode" gives code 1000.
     */
    private val goodOptions = mapOf(
        "isOnceLocation" to true, "isNeedAddress" to false, "mockEnable" to false,
        "locationInterval" to 2000, "locationTimeOut" to 30000L, "locationMode" to 1
    )
    /**
     * The id 3 matches the id that mapView() passes to createView.
     */
    private val view = "com.teltatra.mapView/map_view_3"

    @Before
    fun attach() {
        ShadowAMap.placed.clear()
        ShadowAMap.hidden.clear()
        host = FlutterHost()
    }

    /**
     * The handler that the plugin registered for "amap_location" on the activity's messenger.
     */
    private fun handler() = host.activity.messenger.handlers["amap_location"] as AMapHandler

    /**
     * Null after closeLocation.
     */
    private fun client() = AMapHandler::class.java.getDeclaredField("client").apply { isAccessible = true }.get(handler()) as AMapLocationClient?

    private fun fix(errorCode: Int = 0) = AMapLocation(Location("gps").apply { latitude = 30.2; longitude = 120.1 }).apply { this.errorCode = errorCode }

    private fun mapView() = host.createView("com.teltatra.mapView", 3, null) as AMapView

    private fun aMap(v: AMapView) = AMapView::class.java.getDeclaredField("aMap").apply { isAccessible = true }.get(v) as AMap

    @Test
    fun platformVersion() {
        assertEquals("success Android 15", host.call("amap_location", "getPlatformVersion").text)
    }

    @Test
    fun startLocationForwardsGoodFixesOnly() {
        assertEquals("success", host.call("amap_location", "startLocation", goodOptions).value)
        handler().onLocationChanged(fix(errorCode = 12))
        // A fix with error code 12 sends nothing.
        assertTrue(host.invoked.isEmpty())
        handler().onLocationChanged(fix())
        assertEquals("location", host.invoked.single().method)
        // A good fix is sent once, as a string that holds the latitude.
        assertTrue((host.invoked.single().arguments as String).contains("30.2"))
    }

    @Test
    fun startLocationWithMissingArgumentGives1000() {
        assertEquals("1000", host.call("amap_location", "startLocation", goodOptions - "locationMode").code)
    }

    @Test
    fun closeLocationMakesTheNextStartBuildANewClient() {
        host.call("amap_location", "startLocation", goodOptions)
        val first = client()
        assertEquals("success", host.call("amap_location", "closeLocation").value)
        assertNull(client())
        host.call("amap_location", "startLocation", goodOptions)
        // closeLocation drops the client, so the next start builds a new one instead of reusing
        // it.
        assertNotSame(first, client())
    }

    @Test
    fun mapViewLifecycle() {
        mapView()
        for (method in listOf("onCreate", "onResume", "onPause", "onDestroy")) {
            // Each lifecycle call replies true.
            assertEquals(method, true, host.call(view, method).value)
        }
    }

    @Test
    fun markersShowTheirInfoWindowAndGuide() {
        val v = mapView()
        host.call(view, "onCreate")
        // The second marker's "lon" is the Int 121, which reaches LatLng as 121.0.
        val markers = listOf(mapOf("lat" to 30.27, "lon" to 120.15, "title" to "Lake", "content" to "Road 1", "tel" to "0571"),
            mapOf("lat" to 31.5, "lon" to 121, "title" to "Hill", "content" to "Road 2", "tel" to "0572"))
        assertEquals(true, host.call(view, "setMarkers", mapOf("markers" to markers)).value)
        // Markers are placed in list order.
        assertEquals(listOf(LatLng(30.27, 120.15), LatLng(31.5, 121.0)), ShadowAMap.placed.map { it.position })
        // The window for the second marker shows its title, its content after "地址：" and its phone
        // number after "电话：".
        val window = v.getInfoWindow(ShadowAMap.placed[1])
        assertEquals("Hill", window.findViewById<TextView>(R.id.tv_title)!!.text.toString())
        assertEquals("地址：Road 2", window.findViewById<TextView>(R.id.tv_content)!!.text.toString())
        assertEquals("电话：0572", window.findViewById<TextView>(R.id.tv_tel)!!.text.toString())
        // The guide button sends "guide" with the marker's map exactly as it was sent.
        window.findViewById<TextView>(R.id.tv_guide)!!.performClick()
        assertEquals("guide", host.invoked.single().method)
        assertEquals(markers[1], host.invoked.single().arguments)
        // The close button hides that marker's info window.
        window.findViewById<ImageView>(R.id.img_close)!!.performClick()
        assertEquals(listOf(ShadowAMap.placed[1]), ShadowAMap.hidden)
        // After new markers replace them, an old marker's window still opens.
        host.call(view, "setMarkers", mapOf("markers" to listOf(markers[0] + ("title" to "Pier"))))
        // assertSame: the same window view comes back, not a newly built one.
        assertSame(window, v.getInfoWindow(ShadowAMap.placed[0]))
    }

    @Test
    fun markersBeforeOnCreateAreStoredNotDrawn() {
        val v = mapView()
        val marker = mapOf("lat" to 1, "lon" to 2, "title" to "Early", "content" to "c", "tel" to "t")
        assertEquals(true, host.call(view, "setMarkers", mapOf("markers" to listOf(marker))).value)
        host.call(view, "onCreate")
        // Markers set before onCreate are kept but are not drawn when the map is created.
        assertTrue(ShadowAMap.placed.isEmpty())
        // This marker carries only the title "Early", and its window shows the stored marker's
        // title.
        val window = v.getInfoWindow(aMap(v).addMarker(MarkerOptions().title("Early")))
        assertEquals("Early", window.findViewById<TextView>(R.id.tv_title)!!.text.toString())
    }

    @Test
    fun firstLocationFixCentresOnce() {
        val v = mapView()
        host.call(view, "onCreate")
        val firstMove = AMapView::class.java.getDeclaredField("firstMove").apply { isAccessible = true }
        // false before any fix, true after the first one.
        assertEquals(false, firstMove.get(v))
        v.onMyLocationChange(fix())
        assertEquals(true, firstMove.get(v))
    }

    @Test
    fun detachStopsAnswering() {
        host.amapLocation.onDetachedFromEngine(host.binding)
        // After detach, the call gets no reply.
        assertNull(host.call("amap_location", "getPlatformVersion").text)
    }
}
