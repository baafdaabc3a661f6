/*
 * Launches the app the way a launcher would, by resolving the manifest's launcher activity, and
 * writes the rendered screen to target/screen.png. It also prints every visible text. The NATIVE
 * graphics mode lets drawing produce real pixels. The qualifiers give a 360 by 640 dp xhdpi
 * screen.
 */
package jp.sn.alonesoft.tabnote2.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app in its host, Robolectric: the launcher activity of the manifest is launched as
 * Android would, the screen is written to target/screen.png and its texts are printed.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails when the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The class is loaded by name so that whichever activity the manifest marks as launcher is
        // built.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        ShadowLooper.idleMainLooper()

        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which at xhdpi (twice the dp) should be
        // about 720 by 1280 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the file lands under the test's working directory.
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // Stops at invisible or zero-width views, skipping their whole subtree.
        if (view.visibility != View.VISIBLE || view.width == 0) return
        if (view is TextView && view.text.isNotEmpty()) println("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
