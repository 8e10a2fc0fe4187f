// Stand-in for the OIDC sign-in service: one HTTPS MockWebServer on loopback holding two issuers, the
// personal and the organization realm (<base>/realms/personal, <base>/realms/org). Discovery advertises
// S256. The authorize endpoint has no page: a GET signs in the user named by the `user` parameter the
// browser adds (or, unless prompt=login, the realm's browser session) and answers 302 to redirect_uri
// with code and state. The token endpoint trades a code (checking the PKCE verifier against the
// challenge, the client and the redirect URI) or a refresh token for a grant; revocation records the
// token; end-session ends the realm's browser session and returns to post_logout_redirect_uri.
// Access tokens are unsigned JWTs whose resource_access["evo-api"].roles are the user's roles.
// [browse] is the browser: it opens a URL without following the redirect and gives its Location.
package stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class OidcProviderStandIn {
    val server: MockWebServer = StandIns.https()

    /** Issuer of the personal realm (the app's setting evo.personal_issuer). */
    val personalIssuer: String = issuer(PERSONAL)

    /** Issuer of the organization realm (the app's setting evo.org_issuer). */
    val orgIssuer: String = issuer(ORG)

    /** Each user's roles on the API client; without "user" or "admin" a user awaits approval. */
    val users: MutableMap<String, List<String>> =
        ConcurrentHashMap(mapOf(APPROVED_USER to listOf("user"), PENDING_USER to emptyList()))

    /** Lifetime of the access tokens issued from now on, in seconds. */
    @Volatile var accessTokenSeconds = 300L

    /** False: every connection is dropped, so the issuers can't be reached. */
    @Volatile var reachable = true

    /** Refresh tokens the app revoked. */
    val revoked: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Each issued grant, in order. */
    val grants: MutableList<Grant> = CopyOnWriteArrayList()

    class Grant(val realm: String, val user: String, val grantType: String, val accessToken: String, val refreshToken: String)

    private class Code(val realm: String, val user: String, val clientId: String, val redirectUri: String, val challenge: String)

    private class Refresh(val realm: String, val user: String, val clientId: String)

    private val codes = ConcurrentHashMap<String, Code>()
    private val refreshTokens = ConcurrentHashMap<String, Refresh>()

    // The browser's signed-in user per realm (its session cookie).
    private val sessions = ConcurrentHashMap<String, String>()

    private val random = SecureRandom()

    private val browser = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    }

    fun issuer(realm: String): String = StandIns.base(server) + "/realms/" + realm

    /**
     * Opens [url] in the browser as [user] (added as the `user` parameter when given): the Location
     * the page redirects to, or null when it answers with a page (a login is needed).
     */
    fun browse(url: String, user: String? = null): String? {
        val target = url.toHttpUrl().newBuilder().apply { user?.let { addQueryParameter("user", it) } }.build()
        return browser.newCall(Request.Builder().url(target).build()).execute().use { response ->
            response.header("Location").takeIf { response.isRedirect }
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (!reachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val segments = url.pathSegments
        if (segments.size < 3 || segments[0] != "realms" || segments[1] !in listOf(PERSONAL, ORG)) {
            return MockResponse().setResponseCode(404)
        }
        val realm = segments[1]
        val form = if (request.method == "POST") "http://form/?${request.body.readUtf8()}".toHttpUrl() else url
        return when (segments.drop(2).joinToString("/")) {
            ".well-known/openid-configuration" -> json(discovery(realm))
            "protocol/openid-connect/auth" -> authorize(realm, url)
            "protocol/openid-connect/token" -> token(realm, form)
            "protocol/openid-connect/revoke" -> {
                form.queryParameter("token")?.let { revoked += it; refreshTokens.remove(it) }
                MockResponse()
            }
            "protocol/openid-connect/logout" -> {
                sessions.remove(realm)
                url.queryParameter("post_logout_redirect_uri")
                    ?.let { MockResponse().setResponseCode(302).setHeader("Location", it) }
                    ?: MockResponse().setBody("signed out")
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun discovery(realm: String): JsonObject {
        val issuer = issuer(realm)
        val endpoint = "$issuer/protocol/openid-connect"
        return buildJsonObject {
            put("issuer", issuer)
            put("authorization_endpoint", "$endpoint/auth")
            put("token_endpoint", "$endpoint/token")
            put("revocation_endpoint", "$endpoint/revoke")
            put("end_session_endpoint", "$endpoint/logout")
            putJsonArray("code_challenge_methods_supported") { add("S256") }
        }
    }

    private fun authorize(realm: String, url: HttpUrl): MockResponse {
        val redirectUri = url.queryParameter("redirect_uri") ?: return MockResponse().setResponseCode(400)
        val state = url.queryParameter("state")
        fun back(vararg params: Pair<String, String>): MockResponse {
            val query = (params.toList() + listOfNotNull(state?.let { "state" to it }))
                .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
            return MockResponse().setResponseCode(302).setHeader("Location", "$redirectUri?$query")
        }
        val clientId = url.queryParameter("client_id")
        val challenge = url.queryParameter("code_challenge")
        if (clientId == null || url.queryParameter("response_type") != "code" || challenge == null ||
            url.queryParameter("code_challenge_method") != "S256"
        ) {
            return back("error" to "invalid_request")
        }
        val user = url.queryParameter("user")
            ?: sessions[realm].takeIf { url.queryParameter("prompt") != "login" }
            ?: return MockResponse().setBody("<html>login</html>")
        if (user !in users) return back("error" to "access_denied")
        sessions[realm] = user
        val code = token()
        codes[code] = Code(realm, user, clientId, redirectUri, challenge)
        return back("code" to code)
    }

    private fun token(realm: String, form: HttpUrl): MockResponse {
        val clientId = form.queryParameter("client_id")
        val grantType = form.queryParameter("grant_type")
        val user = when (grantType) {
            "authorization_code" -> {
                val code = form.queryParameter("code")?.let { codes.remove(it) }
                val verifier = form.queryParameter("code_verifier")
                code?.takeIf {
                    it.realm == realm && it.clientId == clientId && it.redirectUri == form.queryParameter("redirect_uri") &&
                        verifier != null && it.challenge == s256(verifier)
                }?.user
            }
            "refresh_token" -> form.queryParameter("refresh_token")?.let { refreshTokens[it] }
                ?.takeIf { it.realm == realm && it.clientId == clientId }?.user
            else -> return json(buildJsonObject { put("error", "unsupported_grant_type") }, 400)
        }
        if (user == null || clientId == null || user !in users) return json(buildJsonObject { put("error", "invalid_grant") }, 400)
        val refreshToken = form.queryParameter("refresh_token").takeIf { grantType == "refresh_token" } ?: token()
        refreshTokens[refreshToken] = Refresh(realm, user, clientId)
        val now = System.currentTimeMillis() / 1000
        val expiresIn = accessTokenSeconds
        val accessToken = jwt(
            buildJsonObject {
                put("iss", issuer(realm))
                put("sub", user)
                put("azp", clientId)
                put("iat", now)
                put("exp", now + expiresIn)
                put("jti", token())
                putJsonObject("resource_access") {
                    putJsonObject("evo-api") { putJsonArray("roles") { users[user].orEmpty().forEach { add(it) } } }
                }
            },
        )
        val idToken = jwt(
            buildJsonObject {
                put("iss", issuer(realm))
                put("sub", user)
                put("aud", clientId)
                put("iat", now)
                put("exp", now + expiresIn)
            },
        )
        grants += Grant(realm, user, grantType, accessToken, refreshToken)
        return json(
            buildJsonObject {
                put("access_token", accessToken)
                put("token_type", "Bearer")
                put("expires_in", expiresIn)
                put("refresh_token", refreshToken)
                put("id_token", idToken)
            },
        )
    }

    private fun token(): String = ByteArray(24).also(random::nextBytes).let(base64Url::encodeToString)

    private fun s256(verifier: String): String =
        base64Url.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    // Unsigned (alg "none"): the app reads the claims without checking a signature.
    private fun jwt(claims: JsonObject): String =
        listOf("""{"alg":"none","typ":"JWT"}""", claims.toString())
            .joinToString(".", postfix = ".") { base64Url.encodeToString(it.toByteArray()) }

    private fun json(body: JsonObject, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        const val PERSONAL = "personal"
        const val ORG = "org"

        /** A user holding the "user" role: signed in straight to the home. */
        const val APPROVED_USER = "approved"

        /** A user with no role yet: a personal sign-in waits for approval. */
        const val PENDING_USER = "pending"

        private val base64Url = Base64.getUrlEncoder().withoutPadding()
    }
}
