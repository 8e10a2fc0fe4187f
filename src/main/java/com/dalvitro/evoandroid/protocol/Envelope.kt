package com.dalvitro.evoandroid.protocol

/** Wire protocol version carried in every envelope. */
const val PROTOCOL_VERSION: Int = 1
