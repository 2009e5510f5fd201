/*
 * Lets the navigation package refer to the util package's NavigationUtils.
 */
package com.garlevio.android.voicestorm.navigation

typealias NavigationUtils = com.garlevio.android.voicestorm.util.NavigationUtils
