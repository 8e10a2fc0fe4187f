package com.dalvitro.evoandroid.feature.pairing

/** 페어링 기능 모듈. */
object PairingModule
