/*
 * Stores the last finished onboarding step in SharedPreferences. The guide keeps showing until
 * step index STEP_COUNT - 1 has been saved.
 */
package com.example.danmaku.app.utils

import android.content.Context
import com.example.danmaku.app.ui.guide.GuideOverlay

/**
 * 新手引导进度：记录最后完成的步骤，全部完成后不再显示
 */
object GuideManager {
    private const val PREFS_NAME = "guide_prefs"
    private const val KEY_CURRENT_STEP = "current_step"

    /** 最后完成的步骤序号，-1 表示尚未开始 */
    fun getCurrentStep(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_CURRENT_STEP, -1)

    /**
     * With a STEP_COUNT of 3, saving step 2 makes this false, while -1, 0 or 1 keep it true.
     */
    fun shouldShowGuide(context: Context): Boolean = getCurrentStep(context) < GuideOverlay.STEP_COUNT - 1

    fun saveCurrentStep(context: Context, step: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_CURRENT_STEP, step).apply()
    }
}
