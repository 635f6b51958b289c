package com.renlelia.love.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the stand-in server, launches the app as a tap on its icon
 * would, lets the app's own timers run and follows each activity it starts, printing the activity
 * and the texts on its screen and saving a PNG of it under target/screens/. Not a test: surefire
 * runs it only when named (-Dtest=StartApp). NATIVE graphics needs an x86 machine here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("stand-in server: ${StandIn.start()}")
        val context = ApplicationProvider.getApplicationContext<Context>()
        useDeviceKeyboard()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var screen = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            val activity = controller.get()
            compose.waitForIdle()
            println("== ${type.simpleName}")
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("   ${it.text}") }
            val root = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/screens/${++screen}-${type.simpleName}.png").apply { parentFile!!.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   saved ${png.path}")
            intent = try {
                compose.waitUntil(5_000) { shadowOf(activity).peekNextStartedActivity() != null }
                shadowOf(activity).nextStartedActivity
            } catch (e: ComposeTimeoutException) {
                null
            }
            if (activity.isFinishing) controller.pause().stop().destroy()
        }
    }
}
