/*
 * Picks a short greeting based on the local time of day. currentSlot turns a Calendar into minutes
 * since midnight and returns the first window containing it. randomPrompt then draws one line from
 * that slot's list, and slotTagForDanmaku gives its label. Both the lists and the label follow
 * DanmakuPromptConfig.isGlobal, read on every call, so switching it takes effect on the next call.
 * Windows are inclusive at both ends and leave gaps (09:31–11:29, 19:31–20:59, 23:01–05:59), in
 * which currentSlot returns null and there is nothing to pick.
 */
package com.example.danmaku.app.utils

import com.example.danmaku.app.data.api.DanmakuPromptConfig
import java.util.Calendar
import kotlin.random.Random

/**
 * 按本地时间落在哪个时段，随机选一句短文案。
 * 依赖 [DanmakuPromptConfig.isGlobal] 切换中英文列表与发帖标签。
 */
object TimeOfDayDanmakuPrompts {

    /**
     * Both language lists use the same five slots, so a slot found by currentSlot always has a
     * window in either list.
     */
    enum class Slot(val id: String) {
        MORNING("morning"),
        LUNCH("lunch"),
        AFTERNOON("afternoon"),
        EVENING("evening"),
        NIGHT("night")
    }

    /**
     * startMinute and endMinute are minutes since midnight, both inclusive; for example 11 * 60 +
     * 30 = 690 is 11:30.
     */
    private data class Window(
        val slot: Slot,
        val startMinute: Int,
        val endMinute: Int,
        val prompts: List<String>
    )

    /**
     * Windows must not overlap, since currentSlot returns the first match in list order. Lunch
     * ends at 809 and afternoon starts at 810, so they touch without sharing a minute.
     */
    private val chineseWindows = listOf(
        Window(
            Slot.MORNING, 6 * 60, 9 * 60 + 30,
            listOf(
                "新的一天，早安！",
                "起床啦，早上好！",
                "新的一天，加油哦！早上好。",
                "早，今天也要元气满满！",
                "早安，昨晚睡得好吗？"
            )
        ),
        Window(
            Slot.LUNCH, 11 * 60 + 30, 13 * 60 + 29,
            listOf(
                "该用午膳了，各位小主。",
                "又是午食的好时光～",
                "警告：胃正在抗议你只喂它外卖！至少给它15分钟不受打扰的咀嚼。",
                "干饭时刻",
                "干饭魂燃烧"
            )
        ),
        Window(
            Slot.AFTERNOON, 13 * 60 + 30, 16 * 60 + 59,
            listOf(
                "下午容易困？要不要来杯咖啡哪",
                "与午后温柔相拥",
                "下午好哇，要不要提前准备咖啡，防止打瞌睡",
                "如果实在困，试试「战术小睡」",
                "下午好，记得站起来活动一下哦"
            )
        ),
        Window(
            Slot.EVENING, 17 * 60, 19 * 60 + 30,
            listOf(
                "辛苦啦，下班时间到了～",
                "润了润了，准备下班",
                "终于可以正大光明地躺平……不，是躺一会儿再优雅地起来。",
                "今天的任务清零，快乐余额充足"
            )
        ),
        Window(
            Slot.NIGHT, 21 * 60, 23 * 60,
            listOf(
                "还有一小时准备睡觉～关掉刺眼屏幕",
                "大脑：该睡了。我：再刷五分钟……（结果两小时）",
                "手机说它也想睡觉，不信你把它扣过去试试～",
                "把烦恼丢进夜色，把温柔留给梦乡",
                "黑夜不是结束，而是世界在为你铺床。晚安。"
            )
        )
    )

    /**
     * These have the same slots and bounds as chineseWindows, with only the prompts differing, so
     * the slot for a given time does not depend on language.
     */
    private val englishWindows = listOf(
        Window(
            Slot.MORNING, 6 * 60, 9 * 60 + 30,
            listOf(
                "Good morning—new day, fresh start!",
                "Rise and shine!",
                "Morning! You've got this today.",
                "Hey, stay energetic today!",
                "Morning—sleep well last night?"
            )
        ),
        Window(
            Slot.LUNCH, 11 * 60 + 30, 13 * 60 + 29,
            listOf(
                "Lunch break—time to eat!",
                "Midday fuel stop—don't skip it.",
                "Your stomach called: please chew for 15 minutes, not just scroll.",
                "Chow time!",
                "Lunch mode: activated."
            )
        ),
        Window(
            Slot.AFTERNOON, 13 * 60 + 30, 16 * 60 + 59,
            listOf(
                "Afternoon slump? Coffee might help.",
                "Gentle afternoon vibes~",
                "Afternoon check-in: stretch and hydrate.",
                "Tactical nap allowed if you're melting.",
                "Stand up and move a bit—your back will thank you."
            )
        ),
        Window(
            Slot.EVENING, 17 * 60, 19 * 60 + 30,
            listOf(
                "Nice work—clock-out o'clock!",
                "Wrapping up—see you tomorrow.",
                "You earned a breather before the evening plans.",
                "Tasks done (mostly)—enjoy the evening."
            )
        ),
        Window(
            Slot.NIGHT, 21 * 60, 23 * 60,
            listOf(
                "Wind-down hour—dim that harsh screen.",
                "Brain: sleep. You: five more minutes… (two hours later)",
                "Flip your phone face-down—it wants to sleep too.",
                "Leave worries in the night; keep the calm.",
                "Night isn't the end—it's the world tucking you in. Good night."
            )
        )
    )

    /**
     * 时段标签，按 [DanmakuPromptConfig.isGlobal] 返回英文或中文。
     */
    fun slotTagForDanmaku(slot: Slot): String {
        // The flag is read on each call rather than cached.
        val isGlobal = DanmakuPromptConfig.isGlobal
        return if (isGlobal) {
            when (slot) {
                Slot.MORNING -> "Morning"
                Slot.LUNCH -> "Lunch"
                Slot.AFTERNOON -> "Afternoon"
                Slot.EVENING -> "Evening"
                Slot.NIGHT -> "Night"
            }
        } else {
            when (slot) {
                Slot.MORNING -> "清晨"
                Slot.LUNCH -> "午间"
                Slot.AFTERNOON -> "午后"
                Slot.EVENING -> "傍晚"
                Slot.NIGHT -> "夜间"
            }
        }
    }

    /**
     * The getter is evaluated on every access, so currentSlot and randomPrompt always use the list
     * for the current language mode.
     */
    private val activeWindows: List<Window>
        get() = if (DanmakuPromptConfig.isGlobal) englishWindows else chineseWindows

    fun currentSlot(now: Calendar = Calendar.getInstance()): Slot? {
        // Seconds are ignored, so 13:29:59 gives 13 * 60 + 29 = 809 (lunch) and 13:30:00 gives 810
        // (afternoon).
        val m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        for (w in activeWindows) {
            val max = w.endMinute
            // An endMinute of 23 * 60 = 1380 makes 23:00 count as night, but 23:01 (1381) matches
            // no window.
            if (m in w.startMinute..max) return w.slot
        }
        // Null means the time falls in a gap between windows.
        return null
    }

    fun randomPrompt(slot: Slot, random: Random = Random.Default): String? {
        // Each shown list has all five slots, so this null only occurs if a window is removed.
        val w = activeWindows.find { it.slot == slot } ?: return null
        if (w.prompts.isEmpty()) return null
        // nextInt(size) returns 0 until size, for example index 0..3 for the four evening prompts.
        // Passing a seeded Random makes the pick repeatable.
        return w.prompts[random.nextInt(w.prompts.size)]
    }
}
