/*
 * Lets any Context reach the app's single HarpApplication instance.
 */
package app.harp

import android.content.Context

val Context.harpApplication: HarpApplication
    get() = applicationContext as HarpApplication
