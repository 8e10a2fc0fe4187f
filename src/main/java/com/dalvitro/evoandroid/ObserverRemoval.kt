/*
 * Lets a DisposableEffect unregister a lifecycle observer: dispose removes it from the owner's
 * lifecycle, so it gets no further events.
 */
package com.dalvitro.evoandroid

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
