package com.dalvitro.evoandroid

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import com.dalvitro.evoandroid.feature.deviceinfo.UpdateDownloader

import java.io.File

/**
 * 다운로드한 APK를 설치 인텐트로 넘긴다.
 *
 * 무음 설치가 아니라 OS의 설치 확인을 거친다. 버전 판단은 여기서 하지 않고 설치만 맡는다.
 */
object ApkInstaller {

    /**
     * Cache storage, so the OS may delete downloaded APKs at any time.
     */
    fun downloadDir(context: Context): File = File(context.cacheDir, "updates")

    fun canRequestPackageInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** "출처 불명 앱 설치" 토글 화면. 열 수 없으면 조용히 넘어간다. */
    fun openInstallSettings(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    /**
     * @return 설치 창을 띄웠으면 true. 권한이 없으면 설정 화면으로 보내고 false를 돌려준다.
     */
    fun install(context: Context, result: UpdateDownloader.Result): Boolean {
        // Any result other than Success installs nothing.
        val success = result as? UpdateDownloader.Result.Success ?: return false

        if (!canRequestPackageInstalls(context)) {
            openInstallSettings(context)
            return false
        }

        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.updates", success.file
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // False when no activity can handle the install intent.
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
