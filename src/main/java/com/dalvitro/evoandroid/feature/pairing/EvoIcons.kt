package com.dalvitro.evoandroid.feature.pairing

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * 페어링 화면에서 쓰는 아이콘을 Path 데이터로 직접 정의한다.
 * [copy] 는 겹친 두 장의 사각형 모양의 "복사" 아이콘이다.
 */
object EvoIcons {
    /**
     * Built once when the object is first used. The 24-unit viewport matches 24dp, so one path
     * unit draws as one dp.
     */
    val copy: ImageVector = ImageVector.Builder(
        name = "EvoCopy",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = addPathNodes(
            "M16,1H4C2.9,1 2,1.9 2,3v14h2V3h12V1zM19,5H8C6.9,5 6,5.9 6,7v14c0,1.1 0.9,2 2,2h11c1.1,0 2,-0.9 2,-2V7C21,5.9 20.1,5 19,5zM19,21H8V7h11V21z",
        ),
        fill = SolidColor(Color.Black),
    ).build()
}
