/*
 * Shows how many characters were created in which group, then opens character management. This
 * happens either when a three-second countdown ends or when the button is pressed, whichever comes
 * first.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity

/**
 * 角色创建完成页：显示创建数量，倒计时结束或点击按钮后进入角色管理
 */
class CharacterCreatedActivity : BaseActivity() {

    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_character_created)

        val groupName = intent.getStringExtra("character_name").orEmpty().ifBlank { "自定义分组" }
        val count = intent.getIntExtra("character_count", 0)
        findViewById<TextView>(R.id.tv_created_message).text = "已在「$groupName」中创建 $count 个角色"
        val tvCountdown = findViewById<TextView>(R.id.tv_countdown)
        findViewById<TextView>(R.id.back_to_character_button).setOnClickListener { openManage() }
        timer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds the remaining time up to whole seconds. 2400 ms left shows 3, and 1 ms
                // left shows 1.
                tvCountdown.text = "${(millisUntilFinished + 999) / 1000} 秒后进入角色管理"
            }

            override fun onFinish() = openManage()
        }.start()
    }

    /**
     * Both the button and the timer lead here. Cancelling the timer and checking isFinishing keep
     * a second call from starting the page twice.
     */
    private fun openManage() {
        timer?.cancel()
        if (isFinishing) return
        startActivity(Intent(this, AiCharacterManageActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Stops pending ticks from updating views after the activity is destroyed.
        timer?.cancel()
        super.onDestroy()
    }
}
