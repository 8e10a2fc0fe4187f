package com.dalvitro.evoandroid.feature.session

/**
 * 받은 요청에 딸린 링크.
 */
data class ReceivedLink(val label: String, val url: String)
