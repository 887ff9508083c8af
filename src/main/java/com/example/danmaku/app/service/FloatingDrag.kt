/*
 * Moves the floating button's window with the finger and animates window parameters one frame at a
 * time. handleDragTouch keeps its gesture state in Ref holders that the caller owns, so the caller
 * must pass the same holders for every event of one gesture. ACTION_DOWN writes the start
 * position, raw touch point, time and flags, and the later MOVE and UP events read them. Each move
 * updates params and pushes them through service.overlay.updateFloatingLayout. On release, a
 * ValueAnimator with a LayoutAnimationListener drives the snap to an edge, while
 * applyLayoutAnimation and applyPositionAnimation use lerp to turn each frame into x/y for the
 * floating window or the danmaku window.
 */
package com.example.danmaku.app.service

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * 悬浮按钮拖动：超过触摸阈值后跟随手指移动，松手后吸附到最近的左右边缘；未移动的短按切换菜单
 */
fun handleDragTouch(
    initialX: Ref.IntRef,
    params: WindowManager.LayoutParams,
    initialY: Ref.IntRef,
    downRawX: Ref.FloatRef,
    downRawY: Ref.FloatRef,
    isDragging: Ref.BooleanRef,
    service: DanmakuService,
    targetView: View,
    hasMoved: Ref.BooleanRef,
    downTime: Ref.LongRef,
    layout: LinearLayout,
    imageView: ImageView,
    view: View,
    event: MotionEvent
): Boolean {
    // The function returns true for every action, so it consumes ACTION_DOWN and keeps receiving
    // the rest of the gesture.
    when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            initialX.element = params.x
            initialY.element = params.y
            downRawX.element = event.rawX
            downRawY.element = event.rawY
            downTime.element = event.eventTime
            isDragging.element = false
            hasMoved.element = false
        }
        MotionEvent.ACTION_MOVE -> {
            val dx = event.rawX - downRawX.element
            val dy = event.rawY - downRawY.element
            val slop = ViewConfiguration.get(view.context).scaledTouchSlop
            // Dragging starts only once either axis passes the system touch slop. From then on it
            // stays set until UP or CANCEL, so jitter inside the slop never moves the button.
            if (!isDragging.element && (abs(dx) > slop || abs(dy) > slop)) {
                isDragging.element = true
                hasMoved.element = true
            }
            if (isDragging.element) {
                // Offsets are measured from the DOWN point, not from the previous MOVE, so
                // truncation by toInt() does not build up over many events.
                params.x = initialX.element + dx.toInt()
                params.y = initialY.element + dy.toInt()
                service.overlay.updateFloatingLayout(params)
            }
        }
        MotionEvent.ACTION_UP -> {
            if (hasMoved.element) {
                val screenWidth = service.resources.displayMetrics.widthPixels
                // The snap side is chosen by the button's center. With a screen 1080 wide and a
                // button 120 wide, params.x 400 gives a center of 460, which is below 540, so toX
                // is 0. params.x 500 gives 560, so toX is 960.
                val toX = if (params.x + targetView.width / 2 < screenWidth / 2) 0 else screenWidth - targetView.width
                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 250
                    addUpdateListener(LayoutAnimationListener(params, params.x, params.y, toX, params.y, service))
                    start()
                }
            } else if (event.eventTime - downTime.element < ViewConfiguration.getLongPressTimeout()) {
                service.overlay.toggleMenu(layout, imageView)
            }
            isDragging.element = false
        }
        MotionEvent.ACTION_CANCEL -> isDragging.element = false
    }
    return true
}

/**
 * Truncates toward zero. From 100 to 300 with an animated value of 0.5, this gives 100 + 100 =
 * 200.
 */
private fun lerp(from: Int, to: Int, animation: ValueAnimator): Int =
    from + ((to - from) * (animation.animatedValue as Float)).toInt()

/** 悬浮按钮吸边动画的每一帧 */
fun applyLayoutAnimation(
    params: WindowManager.LayoutParams, fromX: Int, fromY: Int, toX: Int, toY: Int,
    service: DanmakuService, animation: ValueAnimator
) {
    params.x = lerp(fromX, toX, animation)
    params.y = lerp(fromY, toY, animation)
    service.overlay.updateFloatingLayout(params)
}

/** 弹幕层位置动画的每一帧 */
fun applyPositionAnimation(
    params: WindowManager.LayoutParams, fromX: Int, fromY: Int, toX: Int, toY: Int,
    service: DanmakuService, animation: ValueAnimator
) {
    params.x = lerp(fromX, toX, animation)
    params.y = lerp(fromY, toY, animation)
    service.updateDanmakuWindowLayout(params)
}
