/*
 * Compile-time URL constants for character images and videos, all built from OSS_BASE_URL with
 * string templates.
 */
package com.example.danmaku.app.utils

/**
 * OSS 资源地址（角色图片、视频）
 */
object OssConfig {
    const val OSS_BASE_URL = "https://oss.danmaku.example"

    /**
     * Private prefixes. Because they are const, every public constant below is folded into a full
     * URL at compile time.
     */
    private const val FRAMES = "$OSS_BASE_URL/trans/fanfan-starter/frames"
    private const val VIDEOS = "$OSS_BASE_URL/trans/fanfan-starter/videos"

    object CharacterImages {
        /**
         * Image URLs follow the pattern FRAMES/<name>/001/oragin.png.
         */
        const val LIYIN = "$FRAMES/liyin/001/oragin.png"
        const val QIANZHI = "$FRAMES/qianzhi/001/oragin.png"
        const val LINGCAI = "$FRAMES/lingcai/001/oragin.png"
    }

    object CharacterVideos {
        /**
         * Video URLs follow the pattern VIDEOS/<name>/<n>.mp4, with n from 1 to 3 for each
         * character.
         */
        const val LIYIN_VIDEO_1 = "$VIDEOS/liyin/1.mp4"
        const val LIYIN_VIDEO_2 = "$VIDEOS/liyin/2.mp4"
        const val LIYIN_VIDEO_3 = "$VIDEOS/liyin/3.mp4"
        const val QIANZHI_VIDEO_1 = "$VIDEOS/qianzhi/1.mp4"
        const val QIANZHI_VIDEO_2 = "$VIDEOS/qianzhi/2.mp4"
        const val QIANZHI_VIDEO_3 = "$VIDEOS/qianzhi/3.mp4"
        const val LINGCAI_VIDEO_1 = "$VIDEOS/lingcai/1.mp4"
        const val LINGCAI_VIDEO_2 = "$VIDEOS/lingcai/2.mp4"
        const val LINGCAI_VIDEO_3 = "$VIDEOS/lingcai/3.mp4"
    }
}
