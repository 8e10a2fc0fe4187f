/*
 * Runs OidcClient against a local MockWebServer, which answers in enqueue order: discovery, then
 * code exchange, then refresh. Each request is then read back to check its path or form body.
 */
package com.dalvitro.evoandroid.transport

import com.dalvitro.evoandroid.protocol.OidcConfig
import com.dalvitro.evoandroid.protocol.TokenFailure
import com.dalvitro.evoandroid.protocol.TokenResult
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OidcClientTest {
    @Test
    fun discoversExchangesCodeAndRefreshesOnLoopback() {
        val server = MockWebServer()
        server.start()
        // The issuer has a path, so the discovery document is requested under that path.
        val issuer = server.url("/realms/app").toString()
        val client = OidcClient(OidcConfig(issuer, "cid", "app:/cb"))
        server.enqueue(
            MockResponse().setBody(
                """{"issuer":"$issuer","authorization_endpoint":"$issuer/auth",""" +
                    """"token_endpoint":"${server.url("/token")}","code_challenge_methods_supported":["S256"]}""",
            ),
        )
        server.enqueue(MockResponse().setBody("""{"access_token":"a1","refresh_token":"r1","expires_in":60}"""))
        // A refresh answer with only an access token still parses as a success.
        server.enqueue(MockResponse().setBody("""{"access_token":"a2"}"""))

        val discovery = client.discover()!!
        assertTrue(discovery.supportsS256)
        assertEquals("/realms/app/.well-known/openid-configuration", server.takeRequest().path)

        val tokens = (client.exchangeCode(discovery, "c1", "v1") as TokenResult.Success).tokens
        assertEquals("a1", tokens.accessToken)
        assertEquals("r1", tokens.refreshToken)
        // The form fields come in this order, and the redirect URI is percent-encoded.
        assertEquals(
            "grant_type=authorization_code&code=c1&redirect_uri=app%3A%2Fcb&client_id=cid&code_verifier=v1",
            server.takeRequest().body.readUtf8(),
        )

        assertEquals("a2", (client.refresh(discovery, "r1") as TokenResult.Success).tokens.accessToken)
        assertEquals("grant_type=refresh_token&refresh_token=r1&client_id=cid", server.takeRequest().body.readUtf8())

        // An unreachable token endpoint is a server failure, not an exception.
        server.shutdown()
        assertEquals(TokenResult.Failure(TokenFailure.SERVER), client.refresh(discovery, "r1"))
    }
}
