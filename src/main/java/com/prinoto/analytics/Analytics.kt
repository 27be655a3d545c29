/*
 * Records app-usage and error events on Android, adds device, network, locale and location details
 * to each, stores it through the event DAO from EventDatabase and then asks EventUploader to send
 * stored events. A single instance is created by the companion's init, which first registers the
 * OAID library and briefly polls it; the constructor then adds a process lifecycle observer and
 * installs an uncaught exception handler. Foreground and background callbacks use
 * lastBackgroundTime, isFirstLaunch and sessionContinueMillis to decide when a "start" event opens
 * a new session, and they pass the persisted device ID to OnlineTimeManager. Every track path
 * launches a coroutine on an IO scope that resolves the device ID, builds property maps,
 * serializes them with Gson, inserts the event and then triggers an upload. Companion methods need
 * init to have run, because getInstance throws until then.
 */
package com.prinoto.analytics

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.prinoto.analytics.db.EventDatabase
import com.prinoto.analytics.db.EventEntity
import com.prinoto.analytics.lifecycle.AppLifecycleObserver
import com.prinoto.analytics.time.OnlineTimeManager
import com.prinoto.analytics.upload.EventUploader
import com.github.gzuliyujiang.oaid.DeviceID
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so the only way to create an instance is the companion's init, which
 * passes the Application as context. An appKey left at its "" default is still sent as "appKey" in
 * getStartInfo's map and passed to EventUploader.
 */
class Analytics private constructor(
    private val context: Context,
    private val serverUrl: String,
    private val debug: Boolean = false,
    private val appKey: String = ""
) {
    /**
     * Lazy, so the database is first opened by whichever code path touches it first, usually a
     * tracking coroutine on the IO scope, rather than during init.
     */
    private val database by lazy {
        EventDatabase.getInstance(context)
    }
    /**
     * Zero means the app has not gone to the background in this process. The session-expiry checks
     * in onAppForeground, triggerStartEvent and getSessionInfo only compare times when this is
     * above zero.
     */
    private var lastBackgroundTime: Long = 0
    /**
     * Read by getComDeviceInfo and getStartInfo each time an event is built. A change made through
     * setAppChannel therefore affects events built after the change, not events already stored.
     */
    private var appChannel:String = "official"
    /**
     * Gap in milliseconds that a background period must exceed before a return to the foreground
     * counts as a new session. Example: background at 100000 and foreground at 131000 gives a gap
     * of 31000, which is more than 30000, so a "start" event is tracked.
     */
    private var sessionContinueMillis = 30 * 1000L
    /**
     * Held only in memory, so it is true again in every new process. onAppForeground and
     * triggerStartEvent set it to false once they have tracked a "start" event.
     */
    private var isFirstLaunch = true

    /**
     * Built on first use with the same DAOs the tracking code uses and with the serverUrl and
     * appKey given to init. updateServerUrl changes the URL later through this object.
     */
    private val eventUploader by lazy {
        EventUploader(
            context,
            serverUrl,
            database.eventDao(),
            database.onlineTimeDao(),
            appKey
        )
    }
    /**
     * Shares the online-time DAO with the uploader. The tracking coroutines read accumulated and
     * session times from it, and the lifecycle callbacks notify it with the device ID.
     */
    private val onlineTimeManager by lazy {
        OnlineTimeManager(context, database.onlineTimeDao())
    }
    /**
     * The observer receives this instance. init below adds it to the process-wide lifecycle, so it
     * is created as soon as the constructor runs.
     */
    private val lifecycleObserver by lazy {
        AppLifecycleObserver(this)
    }

    /**
     * This scope is never cancelled. Each track call launches its own coroutine on IO threads, so
     * two events tracked back to back may be built and inserted in either order.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Used to turn the property and device maps into the JSON strings stored in EventEntity, and
     * also to format the debug logs.
     */
    private val gson = Gson()

    /**
     * Runs inside the constructor, which the companion's init calls while holding the class lock.
     * The lifecycle registry of ProcessLifecycleOwner requires addObserver on the main thread, so
     * Analytics.init has to be called from the main thread.
     */
    init {
        // 注册应用生命周期监听
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        // 异常捕获
        setupUncaughtExceptionHandler()
    }

    /**
     * 获取Android ID
     */
    private fun getAndroidId(): String {
        // A null ANDROID_ID becomes "". getOaid and the event maps treat an empty result as "not
        // available".
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    private fun getAndroidVersionName(): String {
        // Maps the API level to a release label. Example: SDK_INT 34 gives "Android 14". Any level
        // not listed, lower or higher, falls to the else branch and uses Build.VERSION.RELEASE, so
        // a device reporting release "15" gives "Android 15".
        return when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.N -> "Android 7.0"
            Build.VERSION_CODES.N_MR1 -> "Android 7.1"
            Build.VERSION_CODES.O -> "Android 8.0"
            Build.VERSION_CODES.O_MR1 -> "Android 8.1"
            Build.VERSION_CODES.P -> "Android 9"
            Build.VERSION_CODES.Q -> "Android 10"
            Build.VERSION_CODES.R -> "Android 11"
            Build.VERSION_CODES.S -> "Android 12"
            Build.VERSION_CODES.S_V2 -> "Android 12L"
            Build.VERSION_CODES.TIRAMISU -> "Android 13"
            Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> "Android 14"
            else -> "Android ${Build.VERSION.RELEASE}"
        }
    }

    /**
     * 获取设备基础信息
     */
    private fun getComDeviceInfo(): Map<String, Any> {
        // Builds the full device map that every tracking path serializes into EventEntity.device.
        // The map is rebuilt for every event, so carrier, network, IP and location lookups all run
        // again each time, including the geocoder calls inside getDeviceProvince and
        // getDeviceCity.
        val displayMetrics = context.resources.displayMetrics
        val deviceBrand = Build.MANUFACTURER
        val deviceModel = Build.MODEL
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val resolution = "${screenWidth}*${screenHeight}"
        // getString throws when labelRes is 0, which happens when the manifest label is a literal
        // string rather than a resource. The same fallback to "Unknown" is repeated in the other
        // map builders below.
        val appName = try {
            context.getString(context.applicationInfo.labelRes)
        } catch (e: Exception) {
            "Unknown"
        }
        // mapOf keeps insertion order, so Gson writes the keys in this order. Values come from
        // helper methods that catch their own failures and return "UNKNOWN", "unknown" or "",
        // except the package-info lookup, which runs inline.
        return mapOf(
            "carrier" to getMobileOperator(),
            "deviceModel" to deviceModel,
            "screenWidth" to screenWidth,
            "screenHeight" to screenHeight,
            "resolution" to resolution,
            "deviceBrand" to deviceBrand,
            "deviceModel" to deviceModel,
            "stdDeviceModel" to getStandardDeviceModel(),
            "networkAccess" to getNetworkType(),
            "osVersion" to getAndroidVersionName(),
            "androidVersion" to Build.VERSION.SDK_INT,
            "stdDeviceBrand" to getStandardDeviceBrand(),
            "os" to "android",
            "sdkVersion" to SDK_VERSION,
            "country" to getDeviceCountry(),
            "province" to getDeviceProvince(),
            "city" to getDeviceCity(),
            "deviceIp" to getDeviceIpAddress(),
            "channel" to appChannel,
            "appName" to appName,
            "appVersion" to (context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""),
            "imei" to getImei(),
            "oaid" to getOaid(),
            "androidId" to getAndroidId(),
        )
    }
    /**
     * Builds the smaller per-event map that the tracking paths merge into the event properties.
     * cliTimestamp is taken when the map is built inside the coroutine, not when the public track
     * method was called. isWifi is the 0/1 integer from isWifiConnected.
     */
    private fun getDeviceInfo(): Map<String, Any> {
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val resolution = "${screenWidth}*${screenHeight}"
        val appName = try {
            context.getString(context.applicationInfo.labelRes)
        } catch (e: Exception) {
            "Unknown"
        }
        return mapOf(
            "screenWidth" to screenWidth,
            "screenHeight" to screenHeight,
            "resolution" to resolution,
            "isWifi" to isWifiConnected(),
            "country" to getDeviceCountry(),
            "province" to getDeviceProvince(),
            "city" to getDeviceCity(),
            "androidId" to getAndroidId(),
            "oaid" to getOaid(),
            "cliTimestamp" to System.currentTimeMillis(),
            )
    }

    /**
     * Builds only the timing fields and the error type that trackErrorEventInternal adds to error
     * events. The two timestamps come from separate clock reads, so they can differ by a
     * millisecond. The screen width and app name are read here but do not appear in the returned
     * map.
     */
    private fun getErrorInfo(i: Int = 1): Map<String, Any> {
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val appName = try {
            context.getString(context.applicationInfo.labelRes)
        } catch (e: Exception) {
            "Unknown"
        }
        return mapOf(
            "cliTimestamp" to System.currentTimeMillis(),
            "timestamp" to System.currentTimeMillis(),
            "errorType" to i
        )
    }

    /**
     * Normalizes the manufacturer by case-insensitive substring matching. Matches are checked top
     * to bottom, and the first one wins. Example: "HUAWEI" lowercases to "huawei" and gives
     * "Huawei". Because these are substring checks, a manufacturer string containing several keys
     * gets the label of the earliest key in the list.
     */
    private  fun getStandardDeviceBrand(): String {
        val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
        return when {
            manufacturer.contains("samsung") -> "Samsung"
            manufacturer.contains("xiaomi") -> "Xiaomi"
            manufacturer.contains("huawei") -> "Huawei"
            manufacturer.contains("oppo") -> "OPPO"
            manufacturer.contains("vivo") -> "vivo"
            manufacturer.contains("oneplus") -> "OnePlus"
            manufacturer.contains("honor") -> "Honor"
            manufacturer.contains("realme") -> "Realme"
            manufacturer.contains("google") -> "Google"
            manufacturer.contains("motorola") -> "Motorola"
            manufacturer.contains("nokia") -> "Nokia"
            manufacturer.contains("sony") -> "Sony"
            manufacturer.contains("lg") -> "LG"
            manufacturer.contains("htc") -> "HTC"
            manufacturer.contains("asus") -> "ASUS"
            manufacturer.contains("lenovo") -> "Lenovo"
            manufacturer.contains("tcl") -> "TCL"
            manufacturer.contains("blackberry") -> "BlackBerry"
            manufacturer.contains("meizu") -> "Meizu"
            manufacturer.contains("coolpad") -> "Coolpad"
            manufacturer.contains("gionee") -> "Gionee"
            manufacturer.contains("zte") -> "ZTE"
            manufacturer.contains("nubia") -> "Nubia"
            manufacturer.contains("360") -> "360"
            manufacturer.contains("smartisan") -> "Smartisan"
            manufacturer.contains("letv") || manufacturer.contains("leeco") -> "LeEco"
            manufacturer.contains("infinix") -> "Infinix"
            manufacturer.contains("tecno") -> "TECNO"
            manufacturer.contains("itel") -> "itel"
            manufacturer.contains("nothing") -> "Nothing"
            manufacturer.contains("fairphone") -> "Fairphone"
            manufacturer.contains("essential") -> "Essential"
            manufacturer.contains("razer") -> "Razer"
            manufacturer.contains("red magic") || manufacturer.contains("redmagic") -> "Red Magic"
            manufacturer.contains("black shark") || manufacturer.contains("blackshark") -> "Black Shark"
            manufacturer.contains("rog") -> "ROG"
            manufacturer.contains("poco") -> "POCO"
            else -> manufacturer.split(" ").joinToString(" ", transform = AnalyticsGetStandardDeviceBrandClosure)
        }
    }

    /**
     * Chooses a branch by the lowercased manufacturer and then matches Build.MODEL
     * case-insensitively against known model codes or names. A model code is only looked up inside
     * its own manufacturer's branch, so the same code can map to different names under two brands.
     * An unknown model keeps the brand prefix plus the raw model string.
     */
    private  fun getStandardDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
        val model = Build.MODEL ?: ""
        return when {
            manufacturer.contains("samsung") -> {
                when {
                    model.contains("SM-S928", true) -> "Samsung Galaxy S24 Ultra"
                    model.contains("SM-S926", true) -> "Samsung Galaxy S24+"
                    model.contains("SM-S921", true) -> "Samsung Galaxy S24"
                    model.contains("SM-S918", true) -> "Samsung Galaxy S23 Ultra"
                    model.contains("SM-S916", true) -> "Samsung Galaxy S23+"
                    model.contains("SM-S911", true) -> "Samsung Galaxy S23"
                    model.contains("SM-S908", true) -> "Samsung Galaxy S22 Ultra"
                    model.contains("SM-S906", true) -> "Samsung Galaxy S22+"
                    model.contains("SM-S901", true) -> "Samsung Galaxy S22"
                    model.contains("SM-G998", true) -> "Samsung Galaxy S21 Ultra"
                    model.contains("SM-G996", true) -> "Samsung Galaxy S21+"
                    model.contains("SM-G991", true) -> "Samsung Galaxy S21"
                    model.contains("SM-N986", true) -> "Samsung Galaxy Note20 Ultra"
                    model.contains("SM-N981", true) -> "Samsung Galaxy Note20"
                    model.contains("SM-F936", true) -> "Samsung Galaxy Z Fold4"
                    model.contains("SM-F926", true) -> "Samsung Galaxy Z Fold3"
                    model.contains("SM-F916", true) -> "Samsung Galaxy Z Fold2"
                    model.contains("SM-F721", true) -> "Samsung Galaxy Z Flip3"
                    model.contains("SM-F711", true) -> "Samsung Galaxy Z Flip"
                    else -> "Samsung $model"
                }
            }
            manufacturer.contains("xiaomi") -> {
                when {
                    model.contains("2312DRA50C", true) -> "Xiaomi 14 Ultra"
                    model.contains("23127PN0CC", true) -> "Xiaomi 14 Pro"
                    model.contains("23049PCD8G", true) -> "Xiaomi 14"
                    model.contains("2211133C", true) -> "Xiaomi 13 Ultra"
                    model.contains("2210132C", true) -> "Xiaomi 13 Pro"
                    model.contains("2211133G", true) -> "Xiaomi 13"
                    model.contains("2203121C", true) -> "Xiaomi 12S Ultra"
                    model.contains("2206122SC", true) -> "Xiaomi 12S Pro"
                    model.contains("2206123SC", true) -> "Xiaomi 12S"
                    model.contains("2201123G", true) -> "Xiaomi 12 Pro"
                    model.contains("2201123C", true) -> "Xiaomi 12"
                    model.contains("M2102J2SC", true) -> "Xiaomi Mi 11 Ultra"
                    model.contains("M2102K1AC", true) -> "Xiaomi Mi 11 Pro"
                    model.contains("M2011K2C", true) -> "Xiaomi Mi 11"
                    model.contains("Redmi Note 13", true) -> "Redmi Note 13"
                    model.contains("Redmi Note 12", true) -> "Redmi Note 12"
                    model.contains("Redmi K60", true) -> "Redmi K60"
                    model.contains("Redmi K50", true) -> "Redmi K50"
                    else -> "Xiaomi $model"
                }
            }
            manufacturer.contains("huawei") -> {
                when {
                    model.contains("ALN-AL00", true) -> "Huawei Mate 60 Pro+"
                    model.contains("BBA-AL00", true) -> "Huawei Mate 60 Pro"
                    model.contains("HUR-AL00", true) -> "Huawei Mate 60"
                    model.contains("ULI-AL00", true) -> "Huawei Mate 60 RS"
                    model.contains("LNA-AL00", true) -> "Huawei Mate 50 Pro"
                    model.contains("DCO-AL00", true) -> "Huawei Mate 50"
                    model.contains("JAD-AL50", true) -> "Huawei P60 Pro"
                    model.contains("ABR-AL00", true) -> "Huawei P60"
                    model.contains("BAL-AL00", true) -> "Huawei P50 Pro"
                    model.contains("JAA-AL00", true) -> "Huawei P50"
                    model.contains("ELS-AN00", true) -> "Huawei P40 Pro"
                    model.contains("ANA-AN00", true) -> "Huawei P40"
                    model.contains("Nova 11", true) -> "Huawei Nova 11"
                    model.contains("Nova 10", true) -> "Huawei Nova 10"
                    else -> "Huawei $model"
                }
            }
            manufacturer.contains("oppo") -> {
                when {
                    model.contains("CPH2451", true) -> "OPPO Find X6 Pro"
                    model.contains("CPH2449", true) -> "OPPO Find X6"
                    model.contains("CPH2363", true) -> "OPPO Find X5 Pro"
                    model.contains("CPH2307", true) -> "OPPO Find X5"
                    model.contains("CPH2173", true) -> "OPPO Find X3 Pro"
                    model.contains("CPH2127", true) -> "OPPO Find X3"
                    model.contains("Reno10", true) -> "OPPO Reno10"
                    model.contains("Reno9", true) -> "OPPO Reno9"
                    model.contains("Reno8", true) -> "OPPO Reno8"
                    else -> "OPPO $model"
                }
            }
            manufacturer.contains("vivo") -> {
                when {
                    model.contains("V2309A", true) -> "vivo X100 Pro"
                    model.contains("V2307A", true) -> "vivo X100"
                    model.contains("V2266A", true) -> "vivo X90 Pro+"
                    model.contains("V2254A", true) -> "vivo X90 Pro"
                    model.contains("V2239A", true) -> "vivo X90"
                    model.contains("V2145A", true) -> "vivo X80 Pro"
                    model.contains("V2118A", true) -> "vivo X80"
                    model.contains("S17", true) -> "vivo S17"
                    model.contains("S16", true) -> "vivo S16"
                    model.contains("iQOO 11", true) -> "iQOO 11"
                    model.contains("iQOO 10", true) -> "iQOO 10"
                    else -> "vivo $model"
                }
            }
            manufacturer.contains("oneplus") -> {
                when {
                    model.contains("CPH2449", true) -> "OnePlus 12"
                    model.contains("CPH2413", true) -> "OnePlus 11"
                    model.contains("CPH2399", true) -> "OnePlus 10 Pro"
                    model.contains("CPH2305", true) -> "OnePlus 10T"
                    model.contains("LE2123", true) -> "OnePlus 9 Pro"
                    model.contains("LE2113", true) -> "OnePlus 9"
                    model.contains("IN2023", true) -> "OnePlus 8 Pro"
                    model.contains("IN2013", true) -> "OnePlus 8"
                    else -> "OnePlus $model"
                }
            }
            manufacturer.contains("honor") -> {
                when {
                    model.contains("PGT-AN10", true) -> "Honor Magic5 Pro"
                    model.contains("PGT-AL10", true) -> "Honor Magic5"
                    model.contains("LGE-AN00", true) -> "Honor Magic4 Pro"
                    model.contains("LGE-AL00", true) -> "Honor Magic4"
                    model.contains("NTH-AN00", true) -> "Honor Magic3 Pro"
                    model.contains("NTH-AL00", true) -> "Honor Magic3"
                    model.contains("Honor 90", true) -> "Honor 90"
                    model.contains("Honor 80", true) -> "Honor 80"
                    else -> "Honor $model"
                }
            }
            manufacturer.contains("realme") -> {
                when {
                    model.contains("RMX3708", true) -> "Realme GT5 Pro"
                    model.contains("RMX3700", true) -> "Realme GT5"
                    model.contains("RMX3551", true) -> "Realme GT Neo5"
                    model.contains("RMX3366", true) -> "Realme GT Neo3"
                    model.contains("RMX3031", true) -> "Realme GT"
                    model.contains("RMX3142", true) -> "Realme GT Master"
                    else -> "Realme $model"
                }
            }
            manufacturer.contains("google") -> {
                // Longer names must come before their shorter prefixes, because matching uses
                // contains. Example: "Pixel 7 Pro" fails the two Pixel 8 checks, then matches
                // "Pixel 7 Pro" before the plain "Pixel 7" check could claim it.
                when {
                    model.contains("Pixel 8 Pro", true) -> "Google Pixel 8 Pro"
                    model.contains("Pixel 8", true) -> "Google Pixel 8"
                    model.contains("Pixel 7 Pro", true) -> "Google Pixel 7 Pro"
                    model.contains("Pixel 7", true) -> "Google Pixel 7"
                    model.contains("Pixel 6 Pro", true) -> "Google Pixel 6 Pro"
                    model.contains("Pixel 6", true) -> "Google Pixel 6"
                    else -> "Google $model"
                }
            }
            else -> {
                // Only the first character is title-cased, and the rest stays lowercase as
                // produced above. Example: manufacturer "motorola" with model "moto g" gives
                // "Motorola moto g".
                val capitalizedManufacturer = manufacturer.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase() else it.toString()
                }
                "$capitalizedManufacturer $model"
            }
        }
    }

    /**
     * Builds the session-start properties, including the carrier, network type, channel, OAID and
     * appKey. trackNewEventInternal merges this map over the caller's properties. The other
     * tracking paths build it too, but only getDeviceInfo's keys reach their stored properties.
     */
    private fun getStartInfo(): Map<String, Any> {
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val resolution = "${screenWidth}*${screenHeight}"
        val appName = try {
            context.getString(context.applicationInfo.labelRes)
        } catch (e: Exception) {
            "Unknown"
        }
        return mapOf(
            "carrier" to getMobileOperator(),
            "screenWidth" to screenWidth,
            "screenHeight" to screenHeight,
            "resolution" to resolution,
            "networkAccess" to getNetworkType(),
            "country" to getDeviceCountry(),
            "province" to getDeviceProvince(),
            "city" to getDeviceCity(),
            "channel" to appChannel,
            "oaid" to getOaid(),
            "appKey" to appKey,
        )
    }


    /**
     * 读取缓存的OAID
     * 使用com.github.gzuliyujiang:OAID库获取真实的OAID设备标识符
     * 如果OAID不可用，使用Android ID作为备用标识符
     */
    private fun getOaid(): String {
        // The OAID library is read first. If it already holds a value, that value is returned.
        // Otherwise a callback request is started without waiting for it, and this call falls back
        // to ANDROID_ID with a prefix. Example: ANDROID_ID "abc" gives "android_id_abc". If both
        // are empty, the result is "".
        return try {
            // 使用OAID库获取真实的OAID
            val realOaid = DeviceID.getOAID()

            if (realOaid.isNotEmpty()) {
                Log.d("Analytics", "OAID缓存获取成功: $realOaid")
                return realOaid
            }

            // 如果缓存为空，尝试立即获取OAID
            try {
                // This starts a request whose result arrives through AnalyticsGetOaidClosure. The
                // call does not wait for it, so at best a later call to getOaid could see a filled
                // value.
                DeviceID.getOAID(context, AnalyticsGetOaidClosure())
            } catch (e: Exception) {
                e.message
            }

            // 获取Android ID作为备用标识符
            val androidId = getAndroidId()
            if (androidId.isNotEmpty()) {
                Log.d("Analytics", "OAID不可用，使用Android ID作为备用标识符: $androidId")
                return "android_id_$androidId"
            }

            // 如果都获取不到，返回空字符串（不使用任何默认值）
            ""
        } catch (e: Exception) {
            // An exception anywhere in the OAID lookup gives the same ANDROID_ID fallback as the
            // normal empty-OAID path, so callers never see the exception.
            e.message
            // 获取OAID失败时，尝试使用Android ID作为fallback
            val androidId = getAndroidId()
            if (androidId.isNotEmpty()) {
                Log.d("Analytics", "OAID异常，降级使用Android ID: $androidId")
                return "android_id_$androidId"
            }
            ""
        }
    }

    /**
     * Walks every network interface in the order the platform lists them and returns the first
     * non-loopback IPv4 address. This is the device's own interface address, which can be a
     * private LAN address. It returns "" when no address qualifies or when enumeration throws.
     */
    private fun getDeviceIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val addrs = interfaces.nextElement().inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return ""
    }

    /**
     * 判断当前Wi-Fi连接状态
     * 0：未连接Wi-Fi
     * 1：已连接Wi-Fi
     */
    private fun isWifiConnected(): Int {
        // Returns an integer (1 for Wi-Fi, 0 otherwise) rather than a Boolean. Having no active
        // network, having no capabilities, or any exception all count as 0.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return 0
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return 0

            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                1 // 已连接Wi-Fi
            } else {
                0 // 无Wi-Fi连接（可能连接了移动网络或其他网络）
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Prefers the SIM's ISO country, uppercased; for example "cn" becomes "CN". Without a SIM
     * country it uses the first configured locale's country. If both are empty, or any call
     * throws, the result is "UNKNOWN".
     */
    private  fun getDeviceCountry(): String {
        return try {
            // 首先尝试从SIM卡获取准确的国家代码
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simCountry = telephonyManager?.simCountryIso

            val simCountryIso = simCountry ?: ""
            if (simCountryIso.isNotEmpty()) {
                simCountryIso.uppercase()
            } else {
                // 如果SIM卡没有国家信息，回退到默认Locale
                val defaultLocale = context.resources.configuration.locales[0]
                val country = defaultLocale.country ?: ""
                if (country.isNotEmpty()) {
                    country
                } else {
                    "UNKNOWN"
                }
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }

    /**
     * Resolves a province name only when fine or coarse location permission is already granted; it
     * never asks for permission. It takes the most accurate last-known location from the enabled
     * providers and reverse-geocodes it to the first address's adminArea. Every failure path gives
     * "UNKNOWN".
     */
    private fun getDeviceProvince(): String {
        return try {
            // 基于位置服务获取省份
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val permission = if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                android.Manifest.permission.ACCESS_FINE_LOCATION
            } else if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            } else {
                null
            }

            if (permission != null) {
                // getProviders(true) lists only enabled providers. getLastKnownLocation returns
                // cached fixes and does not request a new location.
                val providers = locationManager.getProviders(true)
                var bestLocation: Location? = null

                for (provider in providers) {
                    val location = locationManager.getLastKnownLocation(provider)
                    // A smaller accuracy value means a tighter radius. Example: a fix with 12 m
                    // accuracy and one with 40 m keep the 12 m fix. Providers that return null are
                    // skipped.
                    if (location != null && (bestLocation == null || location.accuracy < bestLocation.accuracy)) {
                        bestLocation = location
                    }
                }

                if (bestLocation != null) {
                    // 使用Geocoder从经纬度获取实际的省份信息
                    val geocoder = Geocoder(context, Locale.getDefault())
                    var provinceName = "UNKNOWN"

                    // On API 33 and later the listener-based geocoder is used, and the calling IO
                    // thread blocks on the latch. On older versions the blocking call is used
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13+ 使用异步API，等待回调给出结果
                        val answered = CountDownLatch(1)
                        geocoder.getFromLocation(
                            bestLocation.latitude,
                            bestLocation.longitude,
                            1,
                            object : Geocoder.GeocodeListener {
                                override fun onGeocode(addresses: MutableList<Address>) {
                                    if (addresses.isNotEmpty()) {
                                        provinceName = addresses[0].adminArea ?: "UNKNOWN"
                                    }
                                    // Both callbacks count the latch down, so a geocoder error
                                    // releases the wait at once instead of letting it run out the
                                    // timeout.
                                    answered.countDown()
                                }

                                override fun onError(errorMessage: String?) {
                                    answered.countDown()
                                }
                            }
                        )
                        // The wait is capped at GEOCODER_WAIT_SECONDS. If no callback arrives in
                        // time, provinceName keeps its "UNKNOWN" value. The Boolean returned by
                        // await is not checked.
                        answered.await(GEOCODER_WAIT_SECONDS, TimeUnit.SECONDS)
                    } else {
                        // 旧版本使用同步API
                        @Suppress("DEPRECATION")
                        val addresses = geocoder.getFromLocation(
                            bestLocation.latitude,
                            bestLocation.longitude,
                            1
                        )
                        // The deprecated call may return null or an empty list. Either case leaves
                        // "UNKNOWN", as does a null adminArea on the first address.
                        if (!addresses.isNullOrEmpty()) {
                            provinceName = addresses[0].adminArea ?: "UNKNOWN"
                        }
                    }

                    provinceName
                } else {
                    // 位置信息不可用时，返回默认值
                    val defaultLocale = context.resources.configuration.locales[0]
                    "UNKNOWN"
                }
            } else {
                "UNKNOWN"
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }

    /**
     * Follows the same permission check, provider scan and geocoding steps as getDeviceProvince,
     * but reads the first address's locality. Each event map that includes "city" runs this whole
     * sequence again, geocoder wait included.
     */
    private fun getDeviceCity(): String {
        return try {
            // 基于位置服务获取城市
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val permission = if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                android.Manifest.permission.ACCESS_FINE_LOCATION
            } else if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            } else {
                null
            }

            if (permission != null) {
                val providers = locationManager.getProviders(true)
                var bestLocation: Location? = null

                for (provider in providers) {
                    val location = locationManager.getLastKnownLocation(provider)
                    if (location != null && (bestLocation == null || location.accuracy < bestLocation.accuracy)) {
                        bestLocation = location
                    }
                }

                if (bestLocation != null) {
                    // 使用Geocoder从经纬度获取实际的城市信息
                    val geocoder = Geocoder(context, Locale.getDefault())
                    var cityName = "UNKNOWN"

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13+ 使用异步API，等待回调给出结果
                        val answered = CountDownLatch(1)
                        geocoder.getFromLocation(
                            bestLocation.latitude,
                            bestLocation.longitude,
                            1,
                            object : Geocoder.GeocodeListener {
                                override fun onGeocode(addresses: MutableList<Address>) {
                                    if (addresses.isNotEmpty()) {
                                        // locality can be null even when an address is returned,
                                        // and that also leaves "UNKNOWN".
                                        cityName = addresses[0].locality ?: "UNKNOWN"
                                    }
                                    answered.countDown()
                                }

                                override fun onError(errorMessage: String?) {
                                    answered.countDown()
                                }
                            }
                        )
                        // Same timeout rule as the province lookup: at most GEOCODER_WAIT_SECONDS
                        // for each city lookup.
                        answered.await(GEOCODER_WAIT_SECONDS, TimeUnit.SECONDS)
                    } else {
                        // 旧版本使用同步API
                        @Suppress("DEPRECATION")
                        val addresses = geocoder.getFromLocation(
                            bestLocation.latitude,
                            bestLocation.longitude,
                            1
                        )
                        if (!addresses.isNullOrEmpty()) {
                            cityName = addresses[0].locality ?: "UNKNOWN"
                        }
                    }

                    cityName
                } else {
                    // 位置信息不可用时，返回默认值
                    "UNKNOWN"
                }
            } else {
                "UNKNOWN"
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }

    /**
     * Reads the telephony device ID only below API 29; from API 29 on, it returns "" without
     * calling the telephony service. A SecurityException from a missing phone-state permission is
     * caught and also gives "".
     */
    @SuppressLint("MissingPermission")
    private fun getImei(): String {
        return try {
            var deviceId = ""
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                deviceId = telephonyManager?.deviceId ?: ""
            }

            deviceId
        } catch (e: Exception) {
            e.message
            ""
        }
    }

    /**
     * Uses the registered network operator name. A null or empty name, a missing telephony service
     * or an exception all give "UNKNOWN".
     */
    private  fun getMobileOperator(): String {
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val operator = telephonyManager?.networkOperatorName
            val operatorName = operator ?: ""
            if (operatorName.isNotEmpty()) {
                operatorName
            } else {
                "UNKNOWN"
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }

    /**
     * 确定错误类型
     * 1: 崩溃错误 - 应用崩溃或严重异常
     * 2: 异常错误 - 各种异常情况
     * 3: 卡顿错误 - 应用卡顿或无响应
     * 4: ANR错误 - 应用无响应（Application Not Responding）
     */
    private fun determineErrorType(throwable: Throwable?, errorMessage: String? = null): Int {
        // The checks are ordered, and the first match wins. Text checks for ANR and lag run before
        // type checks. Example: an IllegalStateException whose message contains "timeout" gives 3,
        // not 2. stackTraceToString includes causes, so "ANR" or nativePollOnce anywhere in the
        // chain gives 4. Any unmatched throwable gives 1.
        return when {
            // 检测ANR（应用无响应）
            throwable?.message?.contains("ANR", ignoreCase = true) == true ||
            throwable?.stackTraceToString()?.contains("ANR", ignoreCase = true) == true ||
            errorMessage?.contains("ANR", ignoreCase = true) == true ||
            throwable?.stackTraceToString()?.contains("android.os.MessageQueue.nativePollOnce", ignoreCase = true) == true -> 4

            // 检测卡顿（应用卡顿）
            throwable?.message?.contains("blocked", ignoreCase = true) == true ||
            throwable?.message?.contains("timeout", ignoreCase = true) == true ||
            throwable?.message?.contains("slow", ignoreCase = true) == true ||
            errorMessage?.contains("卡顿", ignoreCase = true) == true ||
            errorMessage?.contains("blocked", ignoreCase = true) == true ||
            errorMessage?.contains("timeout", ignoreCase = true) == true -> 3

            // 检测异常错误（各种异常）
            throwable is IllegalArgumentException ||
            throwable is IllegalStateException ||
            throwable is NullPointerException ||
            throwable is IndexOutOfBoundsException ||
            throwable is ClassCastException ||
            throwable is NumberFormatException ||
            throwable is SecurityException -> 2

            // 检测崩溃错误（默认类型，包括严重错误）
            throwable is OutOfMemoryError ||
            throwable is StackOverflowError ||
            throwable is NoClassDefFoundError ||
            throwable is UnsatisfiedLinkError -> 1

            // 默认情况：未知错误类型，返回崩溃错误
            else -> 1
        }
    }

    /**
     * Returns the first matching transport in the order wifi, mobile, ethernet, bluetooth, vpn. No
     * active network, missing capabilities or an exception gives "unknown".
     */
    private  fun getNetworkType(): String {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return "unknown"
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return "unknown"

            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Synchronized on the instance, so concurrent tracking coroutines cannot each create and store
     * a different ID. The full hex digest (or a UUID on failure) is stored, and every read returns
     * at most its first 16 characters.
     */
    @Synchronized
    private fun getDeviceId(): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        var deviceId = prefs.getString(DEVICE_ID_KEY, null)

        if (deviceId == null) {
            try {
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                ) ?: ""
                val buildInfo = (Build.MODEL ?: "") + "-" + (Build.MANUFACTURER ?: "")
                val timestamp = System.currentTimeMillis().toString()
                val random = UUID.randomUUID().toString()

                // 创建唯一ID
                val rawId = "$androidId-$buildInfo--$timestamp-$random"

                // 使用SHA-256生成哈希
                val bytes = MessageDigest.getInstance("SHA-256")
                    .digest(rawId.toByteArray(Charset.forName("UTF-8")))
                val sb = StringBuilder()
                for (b in bytes) {
                    // Masking with 0xFF turns the signed byte into 0..255 before hex conversion.
                    // Example: byte -1 gives "ff", and byte 10 gives "a", which the next line pads
                    // to "0a". The 32-byte digest becomes 64 hex characters.
                    val s = Integer.toHexString(0xFF and b.toInt())
                    if (s.length == 1) sb.append('0')
                    sb.append(s)
                }

                deviceId = sb.toString()
            } catch (e: Exception) {
                // 降级方案
                deviceId = UUID.randomUUID().toString()
            }

            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the next getString in this process already sees the new ID.
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply()
        }

        // 确保ID长度不超过16位
        if (deviceId!!.length > 16) {
            deviceId = deviceId.substring(0, 16)
        }

        return deviceId
    }

    /**
     * Uses the same preference key and the same lock as getDeviceId. Whichever method runs first
     * on a fresh install decides the stored value: here a plain UUID, there a hash. Both return
     * the first 16 characters, so they agree afterward.
     */
    @Synchronized
    private fun getDeviceIdInternal(): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        var deviceId = prefs.getString(DEVICE_ID_KEY, null)

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply()
        }

        // 与事件中的设备ID一致，不超过16位
        return deviceId!!.take(16)
    }

    /**
     * A blank channel is ignored, and the previous value, starting as "official", stays in use.
     */
    private fun setAppChannelInternal(appChannel: String) {
        if (appChannel.isNotBlank()) {
            this.appChannel = appChannel
        }
    }

    /**
     * Everything after launch runs on the IO scope, so the caller returns at once. The caller's
     * properties are copied first and getDeviceInfo's keys are laid over them. A caller key such
     * as "city" is therefore replaced by the device value. The event stores accumulated online
     * time but no session duration.
     */
    private fun trackEventInternal(eventName: String, properties: Map<String, Any> = emptyMap()) {
        scope.launch {
            Log.d("Analytics","开始上传")

            // 获取设备ID
            val deviceId = getDeviceId()

            // 获取在线时长信息
            val onlineTimeManager = this@Analytics.onlineTimeManager
            // Reads the accumulated online time and its last update time for this device ID from
            // OnlineTimeManager at the moment the event is built.
            val (accumulatedTimeMs, lastUpdateTimestamp) = onlineTimeManager.getOnlineTimeInfo(deviceId)

            // 获取设备信息
            val deviceInfo = getComDeviceInfo()
            val deviceProperties = getDeviceInfo()
            val startProperties = getStartInfo()
            val mergedProperties = deviceProperties.toMutableMap().apply {
                putAll(startProperties)
            }
            // Only this second getDeviceInfo map is merged into the stored properties. Building
            // the maps above it still runs their carrier, network and geocoding lookups.
            val deviceInfoProperties = getDeviceInfo().toMutableMap()

            // 合并属性
            val enhancedProperties = properties.toMutableMap().apply {
                putAll(deviceInfoProperties)
            }

            // Fields not given here, such as ts and sessionTimeMs, take EventEntity's defaults.
            val event = EventEntity(
                eventName = eventName,
                properties = gson.toJson(enhancedProperties),
                deviceId = deviceId,
                device = gson.toJson(deviceInfo),
                accumulatedTimeMs = accumulatedTimeMs,
                lastUpdateTimestamp = lastUpdateTimestamp,
            )

            // 调试日志
            Log.d("logcs", "准备上传事件: eventName=$eventName, accumulatedTimesMs=$accumulatedTimeMs," +
                    "lastUpdateTimestamp=${lastUpdateTimestamp},deviceInfo=${gson.toJson(deviceInfo)}, " +
                    "properties=${gson.toJson(enhancedProperties)}," +
                    "deviceId=${event.deviceId}, accumulatedTimeMs=$accumulatedTimeMs")

            // The insert runs before uploadEvents in the same coroutine, so the new row already
            // exists when the upload is requested.
            database.eventDao().insert(event)

            // 立即触发上传
            eventUploader.uploadEvents()
        }
    }

    /**
     * Emits the "firstStart" event at most once per stored flag. The flag is checked and set while
     * holding the instance lock, which is the same lock getDeviceId uses, so two concurrent calls
     * cannot both pass the check. resetFirstStartFlag clears the flag again.
     */
    private fun trackFirstStartEventInternal(properties: Map<String, Any> = emptyMap()) {
        scope.launch {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            synchronized(this@Analytics) {
                if (prefs.getBoolean("has_tracked_first_start", false)) {
                    Log.d("Analytics", "首次启动事件已经执行过，跳过此次调用")
                    return@launch
                }
                // 标记首次启动事件已执行
                prefs.edit().putBoolean("has_tracked_first_start", true).apply()
            }

            // 获取设备ID
            val deviceId = getDeviceId()

            // 获取设备信息
            val deviceProperties = getDeviceInfo()
            val startProperties = getStartInfo()
            val mergedProperties = deviceProperties.toMutableMap().apply {
                putAll(startProperties)
            }
            val deviceInfoProperties = getDeviceInfo().toMutableMap()

            // 合并属性，并标记首次安装
            val enhancedProperties = properties.toMutableMap().apply {
                // These two keys are put before the device map. is_first_install is always true,
                // and first_start_timestamp is the time inside the coroutine, not when
                // trackFirstStartEvent was called.
                put("is_first_install", true)
                put("first_start_timestamp", System.currentTimeMillis())
                putAll(deviceInfoProperties)
            }
            val deviceComInfo = getComDeviceInfo()

            // No online-time values are read for this event, so its time fields keep EventEntity's
            // defaults.
            val event = EventEntity(
                eventName = "firstStart",
                properties = gson.toJson(enhancedProperties),
                deviceId = deviceId,
                device = gson.toJson(deviceComInfo),
            )

            Log.d("logcs", "准备上传首次启动事件: eventName=firstStart,deviceInfo=${gson.toJson(deviceComInfo)}" +
                    ", properties=${gson.toJson(enhancedProperties)}" +
                    ", deviceId=${event.deviceId}")

            database.eventDao().insert(event)

            // 立即触发上传
            eventUploader.uploadEvents()
            Log.d("Analytics", "首次启动事件执行完成，已标记为已执行")
        }
    }

    /**
     * Builds the "stop" event. Along with the accumulated online time it stores the current
     * session duration reported by OnlineTimeManager as sessionTimeMs. The property merge follows
     * the same rule as trackEventInternal: device keys replace caller keys of the same name.
     */
    private fun trackStopEventInternal(properties: Map<String, Any> = emptyMap()) {
        scope.launch {
            // 获取设备ID
            val deviceId = getDeviceId()

            // 获取在线时长信息
            val onlineTimeManager = this@Analytics.onlineTimeManager
            val (accumulatedTimeMs, lastUpdateTimestamp) = onlineTimeManager.getOnlineTimeInfo(deviceId)

            // 获取当前会话时长
            val sessionDuration = onlineTimeManager.getCurrentSessionDuration()

            // 获取设备信息
            val deviceInfo = getComDeviceInfo()
            val deviceProperties = getDeviceInfo()
            val startProperties = getStartInfo()
            val mergedProperties = deviceProperties.toMutableMap().apply {
                putAll(startProperties)
            }
            val deviceInfoProperties = getDeviceInfo().toMutableMap()

            // 合并属性
            val enhancedProperties = properties.toMutableMap().apply {
                putAll(deviceInfoProperties)
            }

            val event = EventEntity(
                eventName = "stop",
                properties = gson.toJson(enhancedProperties),
                deviceId = deviceId,
                device = gson.toJson(deviceInfo),
                accumulatedTimeMs = accumulatedTimeMs,
                lastUpdateTimestamp = lastUpdateTimestamp,
                sessionTimeMs = sessionDuration
            )

            // 调试日志
            Log.d("logcs", "准备上传事件: eventName='stop', accumulatedTimesMs=$accumulatedTimeMs, " +
                    "sessionDuration=$sessionDuration, " +
                    "lastUpdateTimestamp=${lastUpdateTimestamp},deviceInfo=${gson.toJson(deviceInfo)}," +
                    "properties=${gson.toJson(enhancedProperties)}, " +
                    "deviceId=${event.deviceId}, accumulatedTimeMs=$accumulatedTimeMs")

            database.eventDao().insert(event)

            // 立即触发上传
            eventUploader.uploadEvents()
        }
    }

    /**
     * Builds a "start" event from the online-time values recorded at session start, not the
     * current totals, with sessionTimeMs fixed at 0. getStartInfo's keys are laid over the
     * caller's properties, and getDeviceInfo is not merged here.
     */
    private fun trackNewEventInternal(properties: Map<String, Any> = emptyMap()) {
        scope.launch {

            // 获取设备ID
            val deviceId = getDeviceId()

            // 获取会话开始时的在线时长信息
            val onlineTimeManager = this@Analytics.onlineTimeManager
            val (accumulatedTimeMs, lastUpdateTimestamp) = onlineTimeManager.getSessionStartOnlineTimeInfo(deviceId)

            // 获取设备信息
            val startProperties = getStartInfo()
            val deviceInfo = getComDeviceInfo()

            val mergedEventProperties = properties.toMutableMap().apply {
                putAll(startProperties)
            }

            val event = EventEntity(
                eventName = "start",
                properties = gson.toJson(mergedEventProperties),
                deviceId = deviceId,
                device = gson.toJson(deviceInfo),
                accumulatedTimeMs = accumulatedTimeMs,
                lastUpdateTimestamp = lastUpdateTimestamp,
                sessionTimeMs = 0
            )

            Log.d("logcs", "准备上传事件: eventName='start',lastUpdateTimestamp=${lastUpdateTimestamp}," +
                    "deviceInfo=${gson.toJson(deviceInfo)}, " +
                    "properties=${gson.toJson(mergedEventProperties)}," +
                    "deviceId=${event.deviceId}, accumulatedTimeMs=$accumulatedTimeMs")

            database.eventDao().insert(event)

            // 立即触发上传
            eventUploader.uploadEvents()
        }
    }

    /**
     * Returns the launched Job so the uncaught-exception handler can wait for the insert and
     * upload. Other callers ignore it. error_type is read from the properties when it is an Int,
     * otherwise 1. Example: trackLagError puts 3, so the stored errorType is 3.
     */
    private fun trackErrorEventInternal(eventName: String, properties: Map<String, Any> = emptyMap()): Job {
        return scope.launch {

            // 获取设备ID
            val deviceId = getDeviceId()

            // 获取在线时长信息
            val onlineTimeManager = this@Analytics.onlineTimeManager
            val (accumulatedTimeMs, lastUpdateTimestamp) = onlineTimeManager.getOnlineTimeInfo(deviceId)

            // 获取设备信息
            val deviceInfo = getComDeviceInfo()

            // 获取错误类型信息
            val errorType = properties["error_type"] as? Int ?: 1  // 默认为崩溃错误
            val errorInfo = getErrorInfo(errorType)
            val mergedErrorInfo = errorInfo.toMutableMap()

            // 合并属性
            val mergedProperties = properties.toMutableMap().apply {
                put("errorType", errorType)
                putAll(mergedErrorInfo)
            }

            // ts is set explicitly to the build time, and no online-time fields are stored on
            // error events.
            val event = EventEntity(
                eventName = eventName,
                properties = gson.toJson(mergedProperties),
                deviceId = deviceId,
                device = gson.toJson(deviceInfo),
                ts = System.currentTimeMillis()
            )

            // 调试日志
            Log.d("logcs", "准备上传事件: eventName=$eventName, accumulatedTimesMs=$accumulatedTimeMs," +
                    "lastUpdateTimestamp=${lastUpdateTimestamp},deviceInfo=${gson.toJson(deviceInfo)}," +
                    "properties = ${gson.toJson(mergedProperties)}, " +
                    "deviceId=${event.deviceId}, accumulatedTimeMs=$accumulatedTimeMs")

            database.eventDao().insert(event)

            // 立即触发上传
            eventUploader.uploadEvents()
        }
    }

    /**
     * 设置未捕获异常处理器，自动上传异常数据
     */
    private fun setupUncaughtExceptionHandler() {
        // The handler that was installed before is captured so it can still run after this one
        // records the error.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // This replaces the process-wide default handler. Any handler installed later by other
        // code replaces this one unless that code chains back to it.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // 确定错误类型
                val errorType = determineErrorType(throwable, throwable.message)
                val errorTypeName = when (errorType) {
                    1 -> "崩溃错误"
                    2 -> "异常错误"
                    3 -> "卡顿错误"
                    4 -> "ANR错误"
                    else -> "未知错误"
                }

                // 记录异常信息
                Log.e("Analytics", "应用发生${errorTypeName}，准备上传错误数据", throwable)

                // 上传异常数据
                val errorMessage = throwable.message ?: "Unknown error"
                val stackTrace = throwable.stackTraceToString()
                val threadName = thread.name
                val errorClass = throwable.javaClass.simpleName

                // 使用错误事件上传方法，等它存好并上传后再交给默认处理器
                val errorEvent = trackErrorEventInternal(
                    "error",
                    mapOf(
                        "error_message" to errorMessage,
                        "error_stack" to stackTrace,
                        "error_type" to errorType,
                        "error_thread" to threadName,
                        "error_class" to errorClass
                    )
                )
                // Blocks the crashing thread until the error coroutine has resolved the device ID,
                // built the maps, inserted the event and requested the upload. join has no
                // timeout, so the handoff to the previous handler waits for all of that.
                runBlocking { errorEvent.join() }

            } catch (e: Exception) {
                // 防止异常处理器本身抛出异常
                Log.e("Analytics", "上传崩溃数据失败", e)
            } finally {
                // 调用默认处理器，让系统正常处理异常
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }
    }

    /**
     * Goes through the singleton rather than this instance and returns the same 16-character ID
     * that events carry, creating and storing a UUID-based one if none exists yet.
     */
    fun getComDeviceId(): String {
        return getInstance().getDeviceIdInternal()
    }

    /**
     * Called on the thread that delivers the background callback. Any getDeviceId generation or
     * preference read happens on that thread. The recorded time is what onAppForeground later
     * measures the background gap from.
     */
    fun onAppBackground() {
        lastBackgroundTime = System.currentTimeMillis()
        Log.d("Analytics", "应用进入后台，时间: $lastBackgroundTime")
        // 通知在线时长管理器
        onlineTimeManager.onAppBackground(getDeviceId())
        // 清除会话ID
        eventUploader.clearSessionId()
    }

    /**
     * A start event is tracked on the first foreground of the process, or when the time since the
     * last background is more than sessionContinueMillis. Example: first foreground gives
     * is_first_launch=true. Later, with background at 100000, foreground at 160000 and a 30000
     * timeout, the gap 60000 starts a new session with background_duration 60000.
     */
    fun onAppForeground() {
        val currentTime = System.currentTimeMillis()
        val shouldTriggerStart = isFirstLaunch ||
                (lastBackgroundTime > 0 && currentTime - lastBackgroundTime > sessionContinueMillis)

        if (shouldTriggerStart) {
            // 触发应用启动事件
            val properties = mutableMapOf<String, Any>(
                "session_start_time" to currentTime,
                "is_first_launch" to isFirstLaunch
            )

            // 如果不是第一次启动，添加后台时长信息
            if (!isFirstLaunch) {
                // Measured from the stored background time, so it is the same gap that the session
                // check above compared against the timeout.
                properties["background_duration"] = currentTime - lastBackgroundTime
            }

            trackEventInternal("start", properties)
            // Cleared right after the launch returns. The properties map already holds the old
            // value, so the event still reports is_first_launch correctly.
            isFirstLaunch = false

            Log.d("Analytics", "应用启动事件已触发")
        }

        // 通知在线时长管理器
        onlineTimeManager.onAppForeground(getDeviceId())
    }

    /**
     * Page views go through the generic path as an event named "page", with the page name as their
     * only caller-supplied property.
     */
    fun trackPage(pageName: String) {
        trackEventInternal("page", mapOf("page_name" to pageName))
    }

    companion object {
        /**
         * Reported as "sdkVersion" in every event's device map.
         */
        private const val SDK_VERSION = "1.0.0"
        /**
         * Caps each geocoder wait on API 33 and later. Since one event can trigger several
         * province and city lookups, an event can wait this long more than once.
         */
        private const val GEOCODER_WAIT_SECONDS = 5L
        /**
         * Volatile so the unlocked null check in init sees an instance that another thread has
         * fully built.
         */
        @Volatile
        private var instance: Analytics? = null

        /**
         * Double-checked locking means only the first call takes effect. Later calls with another
         * serverUrl or appKey are ignored, and the URL can only change through updateServerUrl.
         * The caller's thread is blocked for up to about 500 ms while the OAID library is polled.
         */
        @JvmStatic
        fun init(application: Application, serverUrl: String, debug: Boolean = false, appKey: String = "") {
            if (instance == null) {
                synchronized(Analytics::class.java) {
                    if (instance == null) {
                        // 首先初始化OAID SDK
                        try {
                            // A failure to register the OAID library is swallowed, and init goes
                            // on. getOaid then falls back to ANDROID_ID.
                            DeviceID.register(application)
                            Log.d("Analytics", "OAID SDK初始化成功")
                        } catch (e: Exception) {
                            e.message
                        }

                        // 等待OAID SDK准备就绪
                        waitForOaidReady(application)

                        // 初始化Analytics
                        instance = Analytics(application, serverUrl, debug, appKey)
                        Log.d("Analytics", "Analytics SDK初始化完成")
                    }
                }
            }
        }

        /**
         * 等待OAID SDK准备就绪
         * 通过主动轮询确保OAID SDK完全就绪后再继续初始化
         */
        private fun waitForOaidReady(application: Application) {
            // Polls the OAID library about every 50 ms for at most 500 ms and returns as soon as
            // it holds a non-empty value. Example: a value that becomes available at 120 ms is
            // seen on the check near 150 ms. On timeout the method simply returns, and init
            // continues without an OAID.
            val startTime = System.currentTimeMillis()
            val timeout = 500L // 超时时间500毫秒

            while (System.currentTimeMillis() - startTime < timeout) {
                try {
                    // 尝试获取OAID，如果SDK准备就绪就会成功
                    val oaid = DeviceID.getOAID()
                    if (oaid != null && oaid.isNotEmpty()) {
                        Log.d("Analytics", "OAID SDK准备就绪，OAID: $oaid")
                        return // 成功获取OAID，退出等待
                    }
                } catch (e: Exception) {

                }

                // 等待50ms后重试
                try {
                    // An interrupt restores the thread's interrupt flag and ends the wait early
                    // instead of retrying.
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }

        }

        /**
         * One preferences file holds the device ID and the "has_tracked_first_start" flag.
         */
        private const val PREF_NAME = "analytics_prefs"
        private const val DEVICE_ID_KEY = "device_id"

        @JvmStatic
        fun getInstance(): Analytics {
            // Every static method except init goes through this check, so calling any of them
            // before init throws.
            return instance ?: throw IllegalStateException("Analytics未初始化")
        }

        /**
         * eventName is only checked for being non-blank. The stored event is always named
         * "firstStart".
         */
        @JvmStatic
        fun trackFirstStartEvent(eventName: String, properties: Map<String, Any> = emptyMap()) {
            if (eventName.isNotBlank()) {
                getInstance().trackFirstStartEventInternal(properties)
            }
        }


        /**
         * As with the first-start method, the given name only gates the call, and the stored event
         * is always named "start".
         */
        @JvmStatic
        fun trackNewEvent(eventName: String, properties: Map<String, Any> = emptyMap()) {
            if (eventName.isNotBlank()) {
                getInstance().trackNewEventInternal(properties)
            }
        }

        /**
         * The given name only gates the call, and the stored event is always named "stop".
         */
        @JvmStatic
        fun trackStopEvent(eventName: String, properties: Map<String, Any> = emptyMap()) {
            if (eventName.isNotBlank()) {
                getInstance().trackStopEventInternal(properties)
            }
        }

        /**
         * 上传错误数据的通用方法
         * @param eventName 事件名称
         * @param properties 事件属性（可选）
         */
        @JvmStatic
        fun trackErrorEvent(
            eventName: String,
            properties: Map<String, Any> = emptyMap()) {
            // The event name is stored as given. The Job from the internal method is dropped, so
            // the caller does not wait for the insert or upload.
            if (eventName.isNotBlank()) {
                getInstance().trackErrorEventInternal(eventName,properties)
            }
        }

        /**
         * 上传崩溃错误数据
         * @param error 异常对象
         * @param additionalProperties 额外属性（可选）
         */
        @JvmStatic
        fun trackCrashError(
            error: Throwable,
            additionalProperties: Map<String, Any> = emptyMap()) {
            // additionalProperties is applied last, so the caller can replace any of these keys.
            // Example: passing "error_type" to 2 stores the crash as type 2. The event is named
            // "crash_error".
            val errorMessage = error.message ?: "Unknown crash error"
            val stackTrace = error.stackTraceToString()
            val errorClass = error.javaClass.simpleName

            val properties = mutableMapOf<String, Any>(
                "error_message" to errorMessage,
                "error_stack" to stackTrace,
                "error_type" to 1, // 崩溃错误
                "error_class" to errorClass
            )
            properties.putAll(additionalProperties)
            trackErrorEvent("crash_error",properties)
        }

        /**
         * 上传异常错误数据
         * @param error 异常对象
         * @param additionalProperties 额外属性（可选）
         */
        @JvmStatic
        fun trackExceptionError(
            error: Throwable,
            additionalProperties: Map<String, Any> = emptyMap()) {
            // Same shape as the crash report, with a default type of 2 and the event name
            // "exception_error". Caller properties can override any of these keys.
            val errorMessage = error.message ?: "Unknown exception error"
            val stackTrace = error.stackTraceToString()
            val errorClass = error.javaClass.simpleName

            val properties = mutableMapOf<String, Any>(
                "error_message" to errorMessage,
                "error_stack" to stackTrace,
                "error_type" to 2, // 异常错误
                "error_class" to errorClass
            )
            properties.putAll(additionalProperties)
            trackErrorEvent("exception_error",properties)
        }

        /**
         * 上传卡顿错误数据
         * @param blockDuration 卡顿持续时间（毫秒）
         * @param stackTrace 堆栈跟踪（可选）
         * @param additionalProperties 额外属性（可选）
         */
        @JvmStatic
        fun trackLagError(
            blockDuration: Long,
            stackTrace: String? = null,
            additionalProperties: Map<String, Any> = emptyMap()) {
            // The message embeds the duration in milliseconds. Example: blockDuration 1200 gives a
            // message ending in "1200ms". The raw value is also kept separately under
            // lag_duration.
            val errorMessage = "应用发生卡顿，持续时间：${blockDuration}ms"

            val properties = mutableMapOf<String, Any>(
                "error_message" to errorMessage,
                "lag_duration" to blockDuration,
                "error_type" to 3 // 卡顿错误
            )

            // A null stack trace leaves error_stack out of the properties instead of storing an
            // empty value.
            if (stackTrace != null) {
                properties["error_stack"] = stackTrace
            }

            properties.putAll(additionalProperties)

            trackErrorEvent("lag_error",properties)
        }

        /**
         * 上传ANR错误数据
         * @param anrDuration ANR持续时间（毫秒）
         * @param stackTrace 堆栈跟踪（可选）
         * @param additionalProperties 额外属性（可选）
         */
        @JvmStatic
        fun trackANRError(
            anrDuration: Long,
            stackTrace: String? = null,
            additionalProperties: Map<String, Any> = emptyMap()) {
            // Same pattern as trackLagError, with the duration under anr_duration, type 4 and the
            // event name "anr_error".
            val errorMessage = "应用发生ANR，持续时间：${anrDuration}ms"

            val properties = mutableMapOf<String, Any>(
                "error_message" to errorMessage,
                "anr_duration" to anrDuration,
                "error_type" to 4 // ANR错误
            )

            if (stackTrace != null) {
                properties["error_stack"] = stackTrace
            }

            properties.putAll(additionalProperties)

            trackErrorEvent("anr_error",properties)
        }

        /**
         * Channel changes apply to events built after this call. Blank values are dropped by
         * setAppChannelInternal.
         */
        @JvmStatic
        fun setAppChannel(channel: String) {
            getInstance().setAppChannelInternal(channel)
        }

        @JvmStatic
        fun setSessionContinueMills(millis: Long) {
            // Zero and negative values are ignored, and the previous timeout stays in effect.
            if (millis > 0) {
                getInstance().sessionContinueMillis = millis
                Log.d("Analytics", "会话超时间隔已设置为: ${millis}ms")
            }
        }

        /**
         * 获取会话状态信息
         */
        @JvmStatic
        fun getSessionInfo(): Map<String, Any> {
            // Takes a single clock reading and computes from it, so the duration and the expiry
            // flag match each other. Example: timeout 30000, last background 100000, now 145000
            // gives background_duration 45000 and session_expired true. Before any background both
            // are 0 and false.
            val instance = getInstance()
            val currentTime = System.currentTimeMillis()
            return mapOf(
                "session_timeout_millis" to instance.sessionContinueMillis,
                "is_first_launch" to instance.isFirstLaunch,
                "last_background_time" to instance.lastBackgroundTime,
                "current_time" to currentTime,
                "background_duration" to if (instance.lastBackgroundTime > 0) {
                    currentTime - instance.lastBackgroundTime
                } else 0L,
                "session_expired" to (instance.lastBackgroundTime > 0 &&
                    (currentTime - instance.lastBackgroundTime) > instance.sessionContinueMillis)
            )
        }

        /**
         * 检查首次启动事件是否已经执行过
         * @return true表示已执行过，false表示未执行过
         */
        @JvmStatic
        fun hasTrackedFirstStart(): Boolean {
            // The flag is set inside the coroutine that trackFirstStartEvent launches, so it can
            // still read false right after that call returns.
            val instance = getInstance()
            val prefs = instance.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean("has_tracked_first_start", false)
        }

        /**
         * 重置首次启动事件标记，下次调用将重新执行
         */
        @JvmStatic
        fun resetFirstStartFlag() {
            // After this, the next trackFirstStartEvent call passes the check and stores another
            // "firstStart" event.
            val instance = getInstance()
            val prefs = instance.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean("has_tracked_first_start", false).apply()
            Log.d("Analytics", "首次启动事件标记已重置，下次调用将重新执行")
        }

        @JvmStatic
        fun triggerStartEvent(forceTrigger: Boolean = false) {
            val instance = getInstance()
            val currentTime = System.currentTimeMillis()
            // The same rule as onAppForeground, except that forceTrigger bypasses both the
            // first-launch and the expiry checks. Unlike onAppForeground, it does not notify
            // OnlineTimeManager.
            val shouldTriggerStart = forceTrigger ||
                    instance.isFirstLaunch ||
                    (instance.lastBackgroundTime > 0 &&
                            currentTime - instance.lastBackgroundTime > instance.sessionContinueMillis)

            if (shouldTriggerStart) {
                // 构建事件属性
                val properties = mutableMapOf<String, Any>(
                    "session_start_time" to currentTime,
                    "is_first_launch" to instance.isFirstLaunch,
                    "manual_trigger" to true
                )

                // 如果不是第一次启动，添加后台时长信息
                if (!instance.isFirstLaunch) {
                    // Computed from the stored background time whether or not the session had
                    // expired, since a forced trigger skips the expiry check.
                    properties["background_duration"] = currentTime - instance.lastBackgroundTime
                }

                // 触发应用启动事件
                instance.trackEventInternal("start", properties)
                // Cleared so that a later onAppForeground does not treat the next foreground as a
                // first launch.
                instance.isFirstLaunch = false

                Log.d("Analytics", "手动触发启动事件成功")
            } else {
                Log.d("Analytics", "当前会话仍在有效期内，未触发启动事件")
            }
        }

        /**
         * Blank names are silently dropped. Otherwise the name and properties go to
         * trackEventInternal unchanged.
         */
        @JvmStatic
        fun trackEvent(eventName: String, properties: Map<String, Any> = emptyMap()) {
            if (eventName.isNotBlank()) {
                getInstance().trackEventInternal(eventName, properties)
            }
        }

        /**
         * 动态更新服务器URL
         * @param newServerUrl 新的服务器URL
         */
        @JvmStatic
        fun updateServerUrl(newServerUrl: String) {
            // Blank URLs are ignored. Reaching eventUploader here creates it, and opens the
            // database, if no event has done so yet.
            if (newServerUrl.isNotBlank()) {
                getInstance().eventUploader.updateServerUrl(newServerUrl)
                Log.d("Analytics", "服务器URL已更新为: $newServerUrl")
            }
        }


    }

}
