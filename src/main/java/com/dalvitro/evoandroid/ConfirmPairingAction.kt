/*
 * Confirms pairing, then puts the view model's stored pairing into the Compose state.
 */
package com.dalvitro.evoandroid

import androidx.compose.runtime.MutableState

import com.dalvitro.evoandroid.security.Pairing

suspend fun confirmPairingAction(viewModel: AppViewModel, paired: MutableState<Pairing?>) {
    viewModel.confirm()
    paired.value = viewModel.stored()
}
