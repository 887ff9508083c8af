/*
 * Draws a one-shot burst of particles. explode() creates 60 particles, each with a random
 * direction, travel distance and radius. A 1200 ms ValueAnimator then updates progress and
 * invalidates the view on every frame. onDraw places each particle along its direction at speed ×
 * progress from the view's center, with alpha falling linearly toward 0. Calling explode() again
 * replaces the particles and starts another animator.
 */
package com.example.danmaku.app.ui.danmaku

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 礼物盒打开时的粒子爆发视图：explode() 从中心向四周散开一圈彩色粒子并逐渐淡出
 */
class ParticleView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private class Particle(val angle: Double, val speed: Float, val radius: Float, val color: Int)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val colors = intArrayOf(Color.parseColor("#FF89AC"), Color.parseColor("#FFD54F"), Color.parseColor("#9C8CFF"))
    private var particles: List<Particle> = emptyList()
    private var progress = 0f

    fun explode() {
        val density = resources.displayMetrics.density
        particles = List(60) {
            // Travel distance ranges from 40 to 200 dp and radius from 2 to 6 dp, both scaled by
            // screen density. Colors cycle through the three entries by particle index.
            Particle(Random.nextDouble(0.0, Math.PI * 2), Random.nextFloat() * 160f * density + 40f * density,
                Random.nextFloat() * 4f * density + 2f * density, colors[it % colors.size])
        }
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1200
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn before the first explode() call or once progress reaches 1.
        if (particles.isEmpty() || progress >= 1f) return
        val cx = width / 2f
        val cy = height / 2f
        for (p in particles) {
            paint.color = p.color
            // Must be set after paint.color, because setting the color also sets alpha. At
            // progress 0.5 this gives 127.
            paint.alpha = ((1f - progress) * 255).toInt()
            val d = p.speed * progress
            canvas.drawCircle(cx + (cos(p.angle) * d).toFloat(), cy + (sin(p.angle) * d).toFloat(), p.radius, paint)
        }
    }
}
