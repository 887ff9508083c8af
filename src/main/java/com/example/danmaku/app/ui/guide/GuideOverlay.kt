/*
 * Adds a full-screen FrameLayout to the activity's content view and shows one inflated step layout
 * in it at a time, chosen by stepIndex. show() resumes from the step after the one GuideManager
 * reports, and it returns early if the overlay is already up, the activity is finishing, or no
 * steps remain. Each action button reports the current index to the listener before moving on, so
 * the listener should be set before the first click. The last step's button hides the overlay.
 */
package com.example.danmaku.app.ui.guide

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.utils.GuideManager

/**
 * 新手引导蒙层：盖在页面内容上，逐步显示 guide_step_* 布局（各步骤气泡 guide_bubble 的位置不同，说明文字取自 guide_step_texts），
 * 点按钮完成当前步骤并进入下一步；从上次完成的步骤之后继续。
 */
class GuideOverlay(private val activity: Activity) {

    companion object {
        private val STEP_LAYOUTS = intArrayOf(
            R.layout.guide_step_welcome,
            R.layout.guide_step_home_enable,
            R.layout.guide_step_danmaku_toggle,
            R.layout.guide_step_floating_drag,
            R.layout.guide_step_character_plaza,
            R.layout.guide_step_add_character,
            R.layout.guide_step_character_manage,
            R.layout.guide_step_danmaku_settings_tab,
            R.layout.guide_step_danmaku_settings,
            R.layout.guide_step_side_menu
        )
        /**
         * STEP_LAYOUTS and the guide_step_texts array are both indexed by stepIndex, so they must
         * keep the same order and length.
         */
        val STEP_COUNT = STEP_LAYOUTS.size
    }

    private var container: FrameLayout? = null
    private var stepIndex = 0
    private var onStepComplete: ((Int) -> Unit)? = null

    fun setOnStepCompleteListener(listener: (Int) -> Unit) {
        onStepComplete = listener
    }

    fun show() {
        if (container != null || activity.isFinishing) return
        // A reported step of 3 resumes at index 4. A report of 9 or higher gives an index of at
        // least 10, so nothing is shown.
        stepIndex = GuideManager.getCurrentStep(activity) + 1
        if (stepIndex >= STEP_COUNT) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        container = FrameLayout(activity).apply {
            // 蒙层拦截点击，避免误触下层页面
            isClickable = true
            content.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        showStep()
    }

    fun hide() {
        // When nothing is shown, this only clears the field.
        container?.let { (it.parent as? ViewGroup)?.removeView(it) }
        container = null
    }

    private fun showStep() {
        val root = container ?: return
        // Clears the previous step before inflating the next one into the same container.
        root.removeAllViews()
        val step = LayoutInflater.from(activity).inflate(STEP_LAYOUTS[stepIndex], root, true)
        val isLast = stepIndex == STEP_COUNT - 1
        step.findViewById<TextView>(R.id.tv_guide_text).text =
            activity.resources.getStringArray(R.array.guide_step_texts)[stepIndex]
        step.findViewById<TextView>(R.id.btn_guide_action).apply {
            setText(if (isLast) R.string.guide_action_done else R.string.guide_action_next)
            setOnClickListener {
                // Reports the index before it is incremented, so the listener receives the step
                // that was just completed.
                onStepComplete?.invoke(stepIndex)
                if (isLast) hide() else {
                    stepIndex++
                    showStep()
                }
            }
        }
    }
}
