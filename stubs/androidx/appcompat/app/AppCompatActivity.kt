// Stand-in for AndroidX AppCompat's AppCompatActivity, which can't be built here: the platform Activity does the work.
package androidx.appcompat.app

import android.app.Activity

/**
 * There is no getSupportActionBar or getSupportFragmentManager, unlike the AndroidX class.
 */
open class AppCompatActivity : Activity()
