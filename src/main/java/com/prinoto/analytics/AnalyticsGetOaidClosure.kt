/*
 * Receives the result of the asynchronous OAID lookup through its IGetter callbacks and logs the
 * identifier when it arrives.
 */
package com.prinoto.analytics

import android.util.Log
import com.github.gzuliyujiang.oaid.IGetter

class AnalyticsGetOaidClosure : IGetter {
    override fun onOAIDGetComplete(oaid: String) {
        Log.d("Analytics", "OAID异步获取成功: $oaid")
    }
    
    override fun onOAIDGetError(error: Exception) {
        error.message
    }
}
