@file:JvmName("PairingUriKt")

package com.dalvitro.evoandroid.feature.pairing

import com.dalvitro.evoandroid.security.Pairing
import com.dalvitro.evoandroid.transport.Endpoint

/**
 * The fingerprint-pinned endpoint of a stored pairing.
 */
fun Pairing.endpoint() = Endpoint(host = host, port = port, fp = fp)
