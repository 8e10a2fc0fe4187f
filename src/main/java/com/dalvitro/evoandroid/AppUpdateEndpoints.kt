package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.feature.deviceinfo.LatestVersionClient
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateDownloader
import com.dalvitro.evoandroid.feature.deviceinfo.UpdateEndpoint

/**
 * 앱 업데이트 확인·다운로드에 쓰는 구체 URL을 한곳에 둔다.
 *
 * [com.dalvitro.evoandroid.feature.deviceinfo] 패키지는 URL을 소유하지 않고 여기서 받아 쓴다.
 */
object AppUpdateEndpoints {

    private val BASE = BuildConfig.UPDATE_BASE_URL

    /**
     * Both clients derive from the same BASE, so the version check and the download read one
     * repository.
     */
    fun versionClient() = LatestVersionClient(UpdateEndpoint.versionUrl(BASE))

    fun downloader() = UpdateDownloader(
        baseUrl = UpdateEndpoint.latestDir(BASE),
        allowUnsigned = BuildConfig.UPDATE_ALLOW_UNSIGNED,
    )
}
