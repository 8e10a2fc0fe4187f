package com.dalvitro.evoandroid.feature.deviceinfo

/** 版本檔解析後的最新版資訊。 */
data class LatestVersion(val version: String, val versionCode: Int)
