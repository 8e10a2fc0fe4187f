package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.protocol.AccessTokenRoles
import com.dalvitro.evoandroid.protocol.OidcAuthRequest
import com.dalvitro.evoandroid.protocol.OidcConfig
import com.dalvitro.evoandroid.protocol.OidcDiscovery
import com.dalvitro.evoandroid.protocol.Pkce
import com.dalvitro.evoandroid.protocol.TokenFailure
import com.dalvitro.evoandroid.protocol.TokenResult
import com.dalvitro.evoandroid.security.KeyValueStore
import com.dalvitro.evoandroid.security.TokenStore
import com.dalvitro.evoandroid.transport.OidcClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 로그인 상태 기계. Authorization Code + PKCE로 로그인하고, 토큰 갱신과 로그아웃을 맡는다.
 *
 * discovery가 PKCE S256 미지원이면 즉시 거부한다. 조용히 약화된 포맷으로 내려가지 않게 한다.
 */
class AccountLoginFlow(
    private val tokens: TokenStore,
    private val issuerStore: KeyValueStore? = null,
    private val pendingStore: KeyValueStore,
    config: OidcConfig? = null,
    /** 설정에 맞는 transport client를 만든다. */
    private val clientFactory: (OidcConfig) -> OidcClient = { OidcClient(it) },
    /** 현재 시각(초). pending 로그인 TTL 판정용. */
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val personalIssuer: String = AccountLogin.personalIssuer,
) {
    // Precedence: explicit config, then the persisted issuer choice, then the personal default.
    private var config: OidcConfig = config
        ?: issuerStore?.get(KEY_SELECTED_ISSUER)?.let(AccountLogin::configFor)
        ?: AccountLogin.config

    private val _state = MutableStateFlow<LoginState>(
        if (tokens.hasToken()) LoginState.LoggedIn else LoginState.LoggedOut
    )
    val state: StateFlow<LoginState> = _state.asStateFlow()

    val issuer: String get() = config.issuer

    /** 토큰 갱신 동시 실행 가드. */
    private val refreshLock = Any()
    @Volatile private var refreshGeneration = 0

    fun selectIssuer(issuer: String): LoginState {
        // Unknown issuers are refused before anything is cleared, so the current session survives
        // a bad choice.
        if (!AccountLogin.issuers.contains(issuer)) return fail(R.string.remote_login_error_unknownServer)
        discardPending()
        // Tokens belong to the previous issuer, so they are dropped on switch.
        tokens.clear()
        config = AccountLogin.configFor(issuer)
        // Persisted so a later construction of this flow starts on the same issuer.
        issuerStore?.put(mapOf(KEY_SELECTED_ISSUER to issuer))
        return LoginState.LoggedOut.also { _state.value = it }
    }

    /** 로그인 브라우저를 띄울 authorize URL을 만든다. null이면 시작할 수 없었다 — [state]가 사유를 갖는다. */
    fun startLogin(loginHint: String? = null, forcePrompt: Boolean = false): String? {
        val discovery = try {
            clientFactory(config).discover()
        } catch (e: Exception) {
            null
        } ?: run {
            fail(R.string.remote_login_error_serverUnreachable)
            return null
        }

        // discovery가 S256을 지원하지 않으면 조용히 약화시키는 대신 그대로 거부한다.
        if (!discovery.supportsS256) {
            fail(R.string.remote_login_error_noPkce)
            return null
        }

        val pkce = Pkce.generate()
        pending = Pending(discovery, pkce)
        // Saved before the URL is returned so a process death during the browser step can still be
        // completed through restorePending.
        savePending(pkce)
        _state.value = LoginState.Working
        return OidcAuthRequest.url(discovery, config, pkce, loginHint, forcePrompt)
    }

    /**
     * 앱으로 되돌아온 redirect를 마무리한다. 메모리에 [pending]이 없으면(예: 프로세스가 다시
     * 시작됨) 저장된 `code_verifier`/`state`로 복원해 교환을 이어간다.
     */
    fun complete(redirectUri: String): LoginState {
        // With nothing in memory or storage to check state against, the redirect cannot be trusted
        // and the user must start again.
        val waiting = pending ?: restorePending()
            ?: return fail(R.string.remote_login_error_restart)

        OidcAuthRequest.errorOf(redirectUri)?.let { error ->
            discardPending()
            return fail(
                if (error == "access_denied") R.string.remote_login_error_cancelled
                else R.string.remote_login_error_failed
            )
        }

        // state 대조. 어긋나면 교환 단계로 가지 않는다.
        val code = OidcAuthRequest.parseRedirect(redirectUri, waiting.pkce.state)
            ?: return fail(R.string.remote_login_error_badRedirect)

        val result = try {
            clientFactory(config).exchangeCode(waiting.discovery, code, waiting.pkce.verifier)
        } catch (e: Exception) {
            // Transport exceptions surface as an unreachable-server failure.
            TokenResult.Failure(TokenFailure.SERVER)
        }
        // Discarded whatever the outcome, so a verifier is used for at most one exchange.
        discardPending()

        return when (result) {
            is TokenResult.Success -> {
                // A token save failure is reported as a storage error, not as logged in.
                if (!tokens.save(result.tokens)) {
                    fail(R.string.remote_login_error_secureStorage)
                } else {
                    loggedInState(result.tokens.accessToken).also { _state.value = it }
                }
            }
            is TokenResult.Failure -> fail(messageFor(result.reason))
        }
    }

    /**
     * refresh token으로 토큰을 갱신한다. 기다리는 사이 다른 호출이 이미 갱신했으면 다시 하지 않고
     * 현재 access token이 쓸 만한지만 돌려준다.
     */
    fun refreshTokens(): Boolean {
        // Generation is read before taking the lock. If it changed while waiting, another refresh
        // or logout finished meanwhile, so no second refresh is sent with a possibly rotated
        // token.
        val generation = refreshGeneration
        return synchronized(refreshLock) {
            if (refreshGeneration != generation) return tokens.hasUsableToken(now())
            try {
                refreshOnce()
            } finally {
                // Bumped in finally so a throwing refresh still releases the callers queued behind
                // it.
                refreshGeneration++
            }
        }
    }

    /**
     * 한 번의 refresh와 새 grant 저장. [tokens.load]를 호출부가 이미 잡아둔 스냅샷이 아니라
     * 여기서 다시 읽는다 — refresh token이 회전됐다면 더 최신 값이, 아직 안 일어났다면 같은 값이 나온다.
     */
    private fun refreshOnce(): Boolean {
        val current = tokens.load() ?: return false
        val refreshToken = current.refreshToken ?: return false
        val discovery = try {
            pending?.discovery ?: clientFactory(config).discover()
        } catch (e: Exception) {
            null
        } ?: return false

        return when (val result = clientFactory(config).refresh(discovery, refreshToken)) {
            is TokenResult.Success -> {
                // Servers may omit a new refresh or id token on refresh; the previous ones are
                // kept so later refreshes and logout still have them.
                val renewed = result.tokens.copy(
                    refreshToken = result.tokens.refreshToken ?: refreshToken,
                    idToken = result.tokens.idToken ?: current.idToken,
                )
                if (tokens.save(renewed)) {
                    _state.value = loggedInState(renewed.accessToken)
                    true
                } else {
                    // Only the state changes here; the stored tokens stay as they were.
                    _state.value = LoginState.LoggedOut
                    false
                }
            }
            is TokenResult.Failure -> {
                // 서버가 명시적으로 미인증/만료 판정을 낸 경우에만 비운다. 그 밖의 실패는
                // 세션을 건드리지 않는다.
                if (result.reason == TokenFailure.UNAUTHORIZED ||
                    result.reason == TokenFailure.INVALID_GRANT) {
                    tokens.clear()
                    _state.value = LoginState.LoggedOut
                }
                false
            }
        }
    }

    /**
     * 로그아웃. 토큰을 먼저 비우고 상태를 [LoginState.LoggedOut]으로 바꾼 뒤, refresh token을
     * 폐기하고 IdP end-session URL을 만든다.
     *
     * 반환값은 브라우저로 열 logout URL이다. discovery/URL 생성 실패는 반환만 `null`로 내려가고
     * 상태 전환에는 영향이 없다.
     */
    fun logout(): String? {
        discardPending()
        // Clearing tokens and bumping the generation under the refresh lock makes any refresh
        // queued on the lock skip its request and report the cleared, unusable token.
        val old = synchronized(refreshLock) {
            val loaded = tokens.load()
            tokens.clear()
            refreshGeneration++
            loaded
        }
        // The state is already LoggedOut before any network step, so a failed revoke or discovery
        // cannot leave the session looking active.
        _state.value = LoginState.LoggedOut
        return try {
            val client = clientFactory(config)
            val discovery = client.discover() ?: return null
            // The revoke and the id_token hint use the snapshot taken before clearing.
            val refreshToken = old?.refreshToken
            if (refreshToken != null) {
                client.revokeRefreshToken(discovery, refreshToken)
            }
            client.logoutUrl(discovery, AccountLogin.POST_LOGOUT_REDIRECT_URI, old?.idToken)
        } catch (e: Exception) {
            null
        }
    }

    /** 로그아웃 후 항상 계정 선택 창을 띄운다. */
    fun startLoginAsAnother(): String? {
        // The logout URL is dropped; only the forced account prompt matters here.
        logout()
        return startLogin(forcePrompt = true)
    }

    // -- pending 로그인 영속화 ----------------------------------------------------------------
    // verifier/state/issuer/시작 시각을 함께 저장해 프로세스가 다시 시작돼도 교환을 이어간다.

    private fun savePending(pkce: Pkce) {
        pendingStore.put(
            mapOf(
                KEY_VERIFIER to pkce.verifier,
                KEY_STATE to pkce.state,
                KEY_ISSUER to config.issuer,
                KEY_STARTED_AT to now().toString(),
            ))
    }

    private fun restorePending(): Pending? {
        // verifier나 state가 없으면 pending 로그인이 없던 것으로 본다.
        val verifier = pendingStore.get(KEY_VERIFIER) ?: return null
        val state = pendingStore.get(KEY_STATE) ?: return null
        // A pending login started against another issuer cannot be exchanged here and is dropped.
        if (pendingStore.get(KEY_ISSUER) != config.issuer) {
            discardPending()
            return null
        }
        // A missing or unparsable start time becomes 0 and is treated as expired. Started at 1000:
        // valid at 1600, dropped at 1601.
        val startedAt = pendingStore.get(KEY_STARTED_AT)?.toLongOrNull() ?: 0L
        if (now() - startedAt > PENDING_TTL_SECONDS) {
            discardPending()
            return null
        }

        // discovery는 저장하지 않고 복원할 때 새로 가져온다.
        val discovery = try { clientFactory(config).discover() } catch (e: Exception) { null }
            ?: return null
        return Pending(discovery, Pkce.restore(verifier, state)).also { pending = it }
    }

    private fun discardPending() {
        pending = null
        // All four keys go together so a partial pending entry is never left behind.
        pendingStore.remove(setOf(KEY_VERIFIER, KEY_STATE, KEY_ISSUER, KEY_STARTED_AT))
    }

    // -- 앱 재시작 후 기존 세션 재연결 -------------------------------------------------------

    /**
     * 앱 재시작 후 이미 저장된 세션을 이어받을지 판정한다.
     *
     * - access token 아직 유효 → [loggedInState].
     * - 만료됐지만 refresh token이 있음 → 동기 갱신을 시도하고, 실패해도 refresh token이 남아
     *   있으면 세션을 유지한다.
     * - refresh token조차 없으면 → [LoginState.LoggedOut].
     */
    fun refreshState() {
        // 로그인이 진행 중이면 그 상태를 건드리지 않는다.
        if (_state.value is LoginState.Working) return

        when {
            // Order matters: a still-usable token needs no network, and refreshTokens is only
            // tried when a refresh token exists.
            tokens.hasUsableToken(now()) -> {
                _state.value = loggedInState(tokens.load()?.accessToken)
            }
            tokens.hasRefreshToken() && refreshTokens() -> {
                _state.value = loggedInState(tokens.load()?.accessToken)
            }
            // 갱신이 일시적으로 실패했어도 refresh token이 남아 있으면 세션을 유지한다.
            tokens.hasRefreshToken() -> {
                _state.value = loggedInState(tokens.load()?.accessToken)
            }
            else -> _state.value = LoginState.LoggedOut
        }
    }

    /** 개인 로그인이 접근 승인 대기 상태인지 access token으로 판정한다. 조직 로그인은 항상 통과. */
    private fun loggedInState(accessToken: String?): LoginState =
        if (config.issuer == personalIssuer && AccessTokenRoles.isApproved(accessToken) == false) {
            LoginState.PendingApproval
        } else {
            LoginState.LoggedIn
        }

    private fun fail(messageRes: Int, needsAccountChange: Boolean = false): LoginState {
        val state = LoginState.Failed(messageRes, needsAccountChange)
        _state.value = state
        return state
    }

    // 실패 메시지는 서버가 준 문자열이 아니라 reason으로 고른다.
    private fun messageFor(reason: TokenFailure): Int = when (reason) {
        // An invalid grant during code exchange is shown as a timeout.
        TokenFailure.INVALID_GRANT -> R.string.remote_login_error_timeout
        TokenFailure.REJECTED -> R.string.remote_login_error_rejected
        TokenFailure.UNAUTHORIZED -> R.string.remote_login_error_expired
        TokenFailure.SERVER -> R.string.remote_login_error_serverUnreachable
        TokenFailure.BAD_RESPONSE -> R.string.remote_login_error_badServerResponse
    }

    private var pending: Pending? = null

    private class Pending(val discovery: OidcDiscovery, val pkce: Pkce)

    private companion object {
        // pending 로그인 유효 시간(초).
        const val PENDING_TTL_SECONDS = 600L
        const val KEY_VERIFIER = "oidc.pending.verifier"
        const val KEY_STATE = "oidc.pending.state"
        const val KEY_ISSUER = "oidc.pending.issuer"
        const val KEY_STARTED_AT = "oidc.pending.started_at"
        const val KEY_SELECTED_ISSUER = "oidc.issuer"
    }

    override fun toString(): String = "AccountLoginFlow(state=${_state.value::class.simpleName})"
}
