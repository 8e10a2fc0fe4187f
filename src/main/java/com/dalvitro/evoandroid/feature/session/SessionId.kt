package com.dalvitro.evoandroid.feature.session

/** 호스트가 붙인 세션 id(`sid`). */
typealias SessionId = String

/** 프롬프트의 `client_msg_id`. 보낸 프레임의 id 이자 ack 의 id 이다. */
typealias ClientMsgId = String

/** 승인 요청의 `approval_id`. */
typealias ApprovalId = String
