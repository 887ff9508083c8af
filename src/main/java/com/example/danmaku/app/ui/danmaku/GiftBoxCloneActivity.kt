/*
 * Plays a one-time gift-box reveal for a shared AI clone whose name, intro and avatar arrive as
 * intent extras. The first tap on the box sets isOpened and starts a timed chain on the
 * main-thread handler. The lid and bow fly off at once, particleView.explode() and the glow follow
 * at 400 ms, the content card appears at 600 ms, and the confirm button and a toast come at 800
 * ms. Repeating animators are collected in runningAnimators, and onDestroy drops pending handler
 * posts and cancels that list. The confirm button shows a message and finishes the activity.
 */
package com.example.danmaku.app.ui.danmaku

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.danmaku.R
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader

/**
 * 分享分身礼物盒页面
 * 流程：
 * 1. 显示礼物盒和闪烁的提示文字
 * 2. 点击礼物盒 → 盖子打开 → 粒子爆发与光晕 → 露出分身信息
 * 3. 显示确认按钮，点击后关闭页面
 */
class GiftBoxCloneActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CLONE_NAME = "clone_name"
        const val EXTRA_CLONE_INTRO = "clone_intro"
        const val EXTRA_CLONE_AVATAR_URL = "clone_avatar_url"
        const val EXTRA_SHARE_CODE = "share_code"
    }

    /**
     * Bound to the main looper so the delayed steps of openGiftBox touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds only the infinitely repeating animators (hint blink, glow, content float); the finite
     * sets end on their own and are not listed.
     */
    private val runningAnimators = mutableListOf<Animator>()

    // 动画状态
    private var isOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置屏幕方向
        val smallestScreenWidthDp = runCatching { resources.configuration.smallestScreenWidthDp }.getOrNull() ?: 0
        // Screens whose smallest width is at least 600 dp may rotate. Smaller ones, and any case
        // where the value cannot be read and falls back to 0, are locked to portrait.
        requestedOrientation = if (smallestScreenWidthDp >= 600) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // 透明背景
        window.setBackgroundDrawableResource(android.R.color.transparent)

        setContentView(R.layout.activity_gift_box_clone)

        // 解析参数
        val cloneName = intent.getStringExtra(EXTRA_CLONE_NAME) ?: "来自分享的分身"
        val cloneIntro = intent.getStringExtra(EXTRA_CLONE_INTRO) ?: "通过分享码添加的AI分身"
        val avatarUrl = intent.getStringExtra(EXTRA_CLONE_AVATAR_URL)

        // 初始化 View
        val particleView = findViewById<ParticleView>(R.id.particleView)
        val glowView = findViewById<View>(R.id.glow_view)
        val giftBoxContainer = findViewById<View>(R.id.gift_box_container)
        val giftLid = findViewById<View>(R.id.gift_lid)
        val bow = findViewById<ImageView>(R.id.bow)
        val giftContent = findViewById<LinearLayout>(R.id.gift_content)
        val tvHint = findViewById<TextView>(R.id.tv_hint)
        val btnConfirm = findViewById<LinearLayout>(R.id.btn_confirm)
        val ivCloneAvatar = findViewById<ImageView>(R.id.iv_clone_avatar)
        val tvCloneName = findViewById<TextView>(R.id.tv_clone_name)
        val tvCloneIntro = findViewById<TextView>(R.id.tv_clone_intro)

        // 设置分身信息
        tvCloneName.text = cloneName
        tvCloneIntro.text = cloneIntro

        // 加载头像
        if (!avatarUrl.isNullOrBlank()) {
            // A null or blank URL skips loading and leaves whatever image the layout gives the
            // avatar view.
            ImageLoader.loadImage(this, avatarUrl, ivCloneAvatar, null)
        }

        // 点击礼物盒 - 触发开启动画
        giftBoxContainer.setOnClickListener {
            // Only the first tap runs the sequence; the flag is set at the start of openGiftBox
            // and never reset.
            if (!isOpened) {
                openGiftBox(particleView, glowView, giftLid, bow, giftContent, tvHint, btnConfirm)
            }
        }

        // 确认按钮
        btnConfirm.setOnClickListener {
            FixedToast.showShort(this, "已加入角色管理-AI分身分组")
            finish()
        }

        // 提示文字闪烁动画
        startHintAnimation(tvHint)
    }

    override fun onDestroy() {
        // Pending posts are removed before the list is cancelled, so a delayed step cannot start
        // and register a new glow animator after cleanup.
        handler.removeCallbacksAndMessages(null)
        runningAnimators.forEach { it.cancel() }
        runningAnimators.clear()
        super.onDestroy()
    }

    /**
     * 打开礼物盒动画
     */
    private fun openGiftBox(
        particleView: ParticleView,
        glowView: View,
        giftLid: View,
        bow: View,
        giftContent: View,
        tvHint: View,
        btnConfirm: View
    ) {
        // Set before anything else so taps during the 800 ms sequence are ignored.
        isOpened = true

        // 震动反馈
        vibrate()

        // 隐藏提示
        tvHint.animate().alpha(0f).setDuration(300).withEndAction {
            tvHint.visibility = View.GONE
        }.start()

        // 1. 盖子打开动画
        animateLidOpen(giftLid, bow)

        // 2. 延迟粒子爆发并显示光晕
        handler.postDelayed({
            particleView.explode()
            animateGlow(glowView)
        }, 400)

        // 3. 延迟显示内容
        handler.postDelayed({
            animateContentShow(giftContent)
        }, 600)

        // 4. 显示确认按钮
        handler.postDelayed({
            animateButtonShow(btnConfirm)
            FixedToast.showShort(this, "获得分身！")
        }, 800)
    }

    /**
     * 盖子打开动画
     */
    private fun animateLidOpen(lid: View, bow: View) {
        // 盖子向上翻转并淡出
        val lidRotate = ObjectAnimator.ofFloat(lid, View.ROTATION_X, 0f, -120f)
        val lidTranslate = ObjectAnimator.ofFloat(lid, View.TRANSLATION_Y, 0f, -100f)
        val lidAlpha = ObjectAnimator.ofFloat(lid, View.ALPHA, 1f, 0.3f)

        // 蝴蝶结向上飞走并消失
        val bowUp = ObjectAnimator.ofFloat(bow, View.TRANSLATION_Y, 0f, -80f)
        val bowScaleX = ObjectAnimator.ofFloat(bow, View.SCALE_X, 1f, 0.5f)
        val bowScaleY = ObjectAnimator.ofFloat(bow, View.SCALE_Y, 1f, 0.5f)
        val bowAlpha = ObjectAnimator.ofFloat(bow, View.ALPHA, 1f, 0f)

        // All seven animators share one 800 ms duration. The overshoot interpolator carries values
        // past their targets before settling, so the lid briefly rotates beyond -120 degrees.
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(lidRotate, lidTranslate, lidAlpha, bowUp, bowScaleX, bowScaleY, bowAlpha)
        animatorSet.duration = 800
        animatorSet.interpolator = OvershootInterpolator()
        animatorSet.start()
    }

    /**
     * 光晕动画
     */
    private fun animateGlow(glowView: View) {
        // With REVERSE, odd cycles play 0 → 0.6 → 1 → 0.6 and even cycles play 0.6 → 1 → 0.6 → 0,
        // so the glow fades fully out once every 4 seconds.
        val alpha = ObjectAnimator.ofFloat(glowView, View.ALPHA, 0f, 0.6f, 1f, 0.6f)
        alpha.duration = 2000
        alpha.repeatCount = ValueAnimator.INFINITE
        alpha.repeatMode = ValueAnimator.REVERSE

        val scaleX = ObjectAnimator.ofFloat(glowView, View.SCALE_X, 1f, 1.1f, 1f)
        scaleX.duration = 2000
        scaleX.repeatCount = ValueAnimator.INFINITE
        scaleX.repeatMode = ValueAnimator.REVERSE

        val scaleY = ObjectAnimator.ofFloat(glowView, View.SCALE_Y, 1f, 1.1f, 1f)
        scaleY.duration = 2000
        scaleY.repeatCount = ValueAnimator.INFINITE
        scaleY.repeatMode = ValueAnimator.REVERSE

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(alpha, scaleX, scaleY)
        // Registered before starting so onDestroy can cancel it, since it never ends by itself.
        runningAnimators.add(animatorSet)
        animatorSet.start()
    }

    /**
     * 内容显示动画 - 缩放 + 淡入
     */
    private fun animateContentShow(giftContent: View) {
        // 缩放 + 淡入
        val scaleX = ObjectAnimator.ofFloat(giftContent, View.SCALE_X, 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(giftContent, View.SCALE_Y, 0f, 1f)
        val alpha = ObjectAnimator.ofFloat(giftContent, View.ALPHA, 0f, 1f)
        // Ends at -40 px, the exact value the float animation starts from, so the switch between
        // animators causes no jump.
        val translateY = ObjectAnimator.ofFloat(giftContent, View.TRANSLATION_Y, 0f, -40f)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY, alpha, translateY)
        animatorSet.duration = 600
        animatorSet.interpolator = OvershootInterpolator(1.2f)

        // 添加上下浮动动画
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // This set is not in runningAnimators, so it can still end after the activity is
                // destroyed. The check keeps it from starting a new infinite float that onDestroy
                // would never cancel.
                if (!isDestroyed) {
                    startFloatAnimation(giftContent)
                }
            }
        })
        animatorSet.start()
    }

    /**
     * 按钮显示动画
     */
    private fun animateButtonShow(btnConfirm: View) {
        val btnTranslateY = ObjectAnimator.ofFloat(btnConfirm, View.TRANSLATION_Y, 20f, 0f)
        val btnAlpha = ObjectAnimator.ofFloat(btnConfirm, View.ALPHA, 0f, 1f)
        // Made visible just before the set starts; the button then rises from 20 px below while
        // fading in from transparent.
        btnConfirm.visibility = View.VISIBLE

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(btnTranslateY, btnAlpha)
        animatorSet.duration = 600
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.start()
    }

    /**
     * 内容上下浮动动画
     */
    private fun startFloatAnimation(view: View) {
        // Moves the card up 10 px and back over each 2 s cycle, around the -40 px position left by
        // animateContentShow.
        val floatAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -40f, -50f, -40f)
        floatAnimator.duration = 2000
        floatAnimator.repeatCount = ValueAnimator.INFINITE
        floatAnimator.repeatMode = ValueAnimator.REVERSE
        runningAnimators.add(floatAnimator)
        floatAnimator.start()
    }

    /**
     * 提示文字闪烁动画
     */
    private fun startHintAnimation(tvHint: TextView) {
        val alphaAnimator = ObjectAnimator.ofFloat(tvHint, View.ALPHA, 0.6f, 1f, 0.6f)
        alphaAnimator.duration = 2000
        alphaAnimator.repeatCount = ValueAnimator.INFINITE
        alphaAnimator.repeatMode = ValueAnimator.REVERSE
        runningAnimators.add(alphaAnimator)
        alphaAnimator.start()
    }

    /**
     * 震动反馈
     */
    private fun vibrate() {
        // Any exception is swallowed, so a vibration failure never stops the opening sequence.
        try {
            // API 31 and later get the vibrator through VibratorManager, and older versions use
            // the single vibrator service. A missing service yields null, and the call is then
            // skipped.
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            } else {
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            // Timings and amplitudes pair up: no delay, 50 ms at full strength, 100 ms off, then
            // 50 ms at full strength. Repeat index -1 plays the pattern once.
            vibrator?.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(0, 50, 100, 50),
                    intArrayOf(0, 255, 0, 255),
                    -1
                )
            )
        } catch (e: Exception) {
            // 忽略震动错误
        }
    }
}
