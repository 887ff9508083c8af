/*
 * Lets a SeekBar set the number of danmaku rows. Progress is mapped to a row count, saved in the
 * shared style config, and applied right away to whichever container is active. There is no
 * fromUser check, so progress set from code also rewrites the config.
 */
package com.example.danmaku.app.service

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.data.model.DanmakuStyleConfig
import com.example.danmaku.app.ui.danmaku.DanmakuContainerView
import com.example.danmaku.app.ui.widgets.HarmonyCompactWindowManager
import com.example.danmaku.app.utils.DanmakuStyleManager

class DanmakuStyleTrackCountListener(
    private val tvTrackCountValue: TextView,
    private val service: DanmakuService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // For example, progress 3 gives 5 rows.
        val trackCount = progress + 2 // 最小行数为2
        tvTrackCountValue.text = service.getString(R.string.danmaku_track_count_lines, trackCount)
        
        // 实时更新弹幕行数
        // 创建新的样式配置并更新到DanmakuStyleManager
        val newConfig = DanmakuStyleManager.currentStyleConfig.copy(trackCount = trackCount)
        DanmakuStyleManager.updateStyleConfig(newConfig)
        
        // 立即应用到当前正在显示的弹幕
        if (service.isHarmonyOS) {
            // 鸿蒙系统：更新HarmonyCompactManager的弹幕容器
            service.harmonyCompactManager?.danmakuContainer?.updateTrackCount(trackCount)
            Log.d(service.TAG, "鸿蒙弹幕行数已更新: ${trackCount}行")
        } else {
            // 其他系统：更新传统弹幕视图
            if (service.isDanmakuViewAdded && service.danmakuView != null) {
                service.danmakuView.updateTrackCount(trackCount)
                Log.d(service.TAG, "弹幕行数已更新: ${trackCount}行")
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // 滑动结束时不需要额外操作，因为已经在onProgressChanged中实时更新了
    }
}
