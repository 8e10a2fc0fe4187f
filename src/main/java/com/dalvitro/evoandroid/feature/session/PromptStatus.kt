/*
 * States of a PromptEntry; decoding resets every stored entry to SENDING.
 */
package com.dalvitro.evoandroid.feature.session

enum class PromptStatus { SENDING, SENT, FAILED }
