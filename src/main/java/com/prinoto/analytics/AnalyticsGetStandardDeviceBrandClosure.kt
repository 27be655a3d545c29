/*
 * Turns a brand string into a display form by upper-casing its first character and leaving the
 * rest untouched.
 */
package com.prinoto.analytics

// Capitalizes the first letter of a device brand name
internal object AnalyticsGetStandardDeviceBrandClosure : Function1<String, CharSequence> {
    override fun invoke(brand: String): CharSequence {
        // An empty string is returned as is, so brand[0] is never read; "abc" becomes "Abc", and
        // "Abc" stays unchanged.
        return if (brand.isNotEmpty()) {
            StringBuilder().apply {
                append(if (brand[0].isLowerCase()) brand[0].uppercaseChar() else brand[0].toString())
                append(brand.substring(1))
            }.toString()
        } else {
            brand
        }
    }
}
