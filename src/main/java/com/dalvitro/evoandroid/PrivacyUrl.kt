package com.dalvitro.evoandroid

object PrivacyUrl {
    /**
     * 이슈어에 맞는 개인정보처리방침 URL을 고른다. 개인 이슈어면 [personal], 아니면 [org]를 쓴다.
     */
    fun select(
        issuer: String,
        personalIssuer: String,
        personal: String,
        org: String,
    ): String {
        // 공백을 걷어 낸 뒤 HTTPS URL만 통과시키고, 아니면 빈 문자열을 돌려준다.
        val raw = if (issuer == personalIssuer) personal else org
        return raw.trim().takeIf { it.startsWith("https://") } ?: ""
    }

    /** 현재 로그인 이슈어에 맞는 개인정보처리방침 URL. */
    fun forIssuer(issuer: String): String =
        select(
            issuer = issuer,
            personalIssuer = AccountLogin.personalIssuer,
            personal = BuildConfig.PRIVACY_URL_PERSONAL,
            org = BuildConfig.PRIVACY_URL_ORG,
        )
}
