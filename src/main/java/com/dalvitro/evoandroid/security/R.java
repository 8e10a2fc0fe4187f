package com.dalvitro.evoandroid.security;

public final class R {
    private R() {
    }
}
