/*
 * Per-frame listener for a window layout animation. Each update hands the fixed start and end
 * coordinates, the layout params and the animator to applyLayoutAnimation, which does the work.
 */
package com.example.danmaku.app.service

import android.animation.ValueAnimator
import android.view.WindowManager

/**
 * 窗口布局参数动画的更新监听器，每帧回调交给服务处理。
 */
class LayoutAnimationListener(
    private val params: WindowManager.LayoutParams,
    private val fromX: Int,
    private val fromY: Int,
    private val toX: Int,
    private val toY: Int,
    private val service: DanmakuService
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        applyLayoutAnimation(params, fromX, fromY, toX, toY, service, animation)
    }
}
