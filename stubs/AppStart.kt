// The start command (README): the host's part only. Starts the server stand-ins on loopback and points the
// app at them, installs the Keystore stand-in, launches MainActivity
// under Robolectric as the launcher does, saves the screen to target/app-start.png and prints its text;
// then signs in the approved user at the sign-in stand-in and saves the home to target/app-home.png.
package stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        val host = RobolectricHost()
        host.settle(60)
        val png = File(System.getProperty("app.screen", "target/app-start.png"))
        host.savePng(png)
        println("== screen saved to $png ==")
        host.texts().forEach(::println)
        // Then signs in as a person would: log in on the gate, the browser at the sign-in stand-in, back to the app.
        host.signIn()
        host.settle(60)
        val home = File(png.parentFile, "app-home.png")
        host.savePng(home)
        println("== signed in; screen saved to $home ==")
        host.texts().forEach(::println)
    }
}
