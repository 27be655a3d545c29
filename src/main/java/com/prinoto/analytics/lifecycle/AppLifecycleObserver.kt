/*
 * Forwards lifecycle start and stop callbacks to analytics: each start tracks a first-start event,
 * reports foreground to the injected instance, then tracks a start event; each stop reports
 * background before tracking a stop event.
 */
package com.prinoto.analytics.lifecycle

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.prinoto.analytics.Analytics

/**
 * 应用生命周期观察者
 * 负责监听应用的前后台切换
 */
class AppLifecycleObserver(
    private val analytics: Analytics
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        Log.d("Analytics", "应用进入前台，准备上传数据")
        Analytics.trackFirstStartEvent("firstStart")
        // 应用进入前台时，记录启动时间
        analytics.onAppForeground()
        Analytics.trackNewEvent("defaultStart")
    }

    override fun onStop(owner: LifecycleOwner) {
        // 应用进入后台时，计算并记录在线时长
        analytics.onAppBackground()
        Analytics.trackStopEvent("defaultStop")
    }
}
