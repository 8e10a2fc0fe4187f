// Signing the app in on the device as a person does: tap log in on the gate, let the browser the app
// opened follow the authorize URL at the OIDC stand-in as a user, and open the page's redirect (the
// app's own link) in MainActivity. Used by the tests and the start command.
package stubs

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.dalvitro.evoandroid.ACCOUNT_LOGIN_TAG
import com.dalvitro.evoandroid.AppViewModel
import com.dalvitro.evoandroid.LoginState
import org.robolectric.Shadows.shadowOf

/** The app's login state, as its view model holds it. */
fun RobolectricHost.loginState(): LoginState = ViewModelProvider(activity)[AppViewModel::class.java].login.value

/** The URL of the next browser (ACTION_VIEW) intent the app starts, waiting for the work that starts it. */
fun RobolectricHost.browserUrl(): String {
    val started = shadowOf(activity.application)
    var url: String? = null
    until {
        url = generateSequence { started.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString
        url != null
    }
    return checkNotNull(url) { "no browser opened; screen: ${texts()}" }
}

/**
 * Opens [url] in the browser as [user] and, when the page redirects, opens that link in MainActivity
 * as the browser would. Returns the link, or null when the page asked for a login instead.
 */
fun RobolectricHost.openInBrowser(url: String, user: String? = null): String? {
    val link = StandIns.oidc.browse(url, user) ?: return null
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    settle()
    return link
}

/** From the gate: taps log in, signs in as [user] in the browser and waits until the app is signed in. */
fun RobolectricHost.signIn(user: String = OidcProviderStandIn.APPROVED_USER) {
    check(until { hasTag(ACCOUNT_LOGIN_TAG) }) { "no login button; screen: ${texts()}" }
    click(ACCOUNT_LOGIN_TAG)
    checkNotNull(openInBrowser(browserUrl(), user)) { "the sign-in page did not return to the app" }
    check(until { loginState() == LoginState.LoggedIn && !hasTag("login-gate") }) { "not signed in: ${texts()}" }
}
