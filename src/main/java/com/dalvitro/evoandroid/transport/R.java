package com.dalvitro.evoandroid.transport;

public final class R {
    private R() {
    }
}
