package com.dalvitro.evoandroid.feature.pairing

import androidx.annotation.StringRes

/**
 * 등록할 건의 종류 — 버그 또는 개선안.
 */
enum class ReportKind(val label: String, @StringRes val labelRes: Int) {
    /**
     * label is a fixed string kept beside the resource-backed labelRes.
     */
    BUG("버그", R.string.remote_register_kindBug),
    IMPROVEMENT("개선안", R.string.remote_register_kindImprovement),
}
