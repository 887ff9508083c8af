/*
 * Touch listener for the floating window. It forwards every event, together with the shared drag
 * state, to handleDragTouch and returns that result as whether the event was consumed. The Ref
 * holders are mutable boxes, so values that handleDragTouch writes into them persist between touch
 * events. Any other code holding the same holders sees those values.
 */
package com.example.danmaku.app.service

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * 悬浮窗触摸监听器，将触摸事件连同拖动状态交给服务处理。
 */
class TouchDragListener(
    private val initialX: Ref.IntRef,
    private val params: WindowManager.LayoutParams,
    private val initialY: Ref.IntRef,
    private val downRawX: Ref.FloatRef,
    private val downRawY: Ref.FloatRef,
    private val isDragging: Ref.BooleanRef,
    private val service: DanmakuService,
    private val targetView: View,
    private val hasMoved: Ref.BooleanRef,
    private val downTime: Ref.LongRef,
    private val layout: LinearLayout,
    private val imageView: ImageView,
) : View.OnTouchListener {
    /**
     * Both the target view given at construction and the view actually touched are passed on.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return handleDragTouch(
            initialX = initialX,
            params = params,
            initialY = initialY,
            downRawX = downRawX,
            downRawY = downRawY,
            isDragging = isDragging,
            service = service,
            targetView = targetView,
            hasMoved = hasMoved,
            downTime = downTime,
            layout = layout,
            imageView = imageView,
            view = view,
            event = event
        )
    }
}
