/*
 * Serves danmaku lines for recognised games from bundled raw files plus per-game files downloaded
 * from the server. Text read from a screenshot picks a game by keyword and then an anchor by
 * bigram similarity. The anchor id then selects lines in getDanmakuAt, which reads raw lines
 * before downloaded ones. updateLocalDanmakuFiles overwrites the downloaded files, and every item
 * built here takes its id from one atomic counter seeded with the construction time.
 */
package com.example.danmaku.app.data.Repository

import android.content.Context
import android.util.Log
import com.example.danmaku.R
import com.example.danmaku.app.data.api.DanmakuApiImpl
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.service.DanmakuService.GameName
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 弹幕数据：游戏识别关键词、剧情锚点（R.raw.anchor_*，每行“锚点id|剧情文字”）、
 * 锚点弹幕（R.raw.danmaku_* 与服务器下载的文件，每行“锚点id|弹幕”）、提示弹幕（R.raw.danmaku_hint）
 */
class DanmakuRepository private constructor(
    private val api: DanmakuApiImpl,
    private val context: Context
) {
    private val TAG = "DanmakuRepository"
    /**
     * Incremented atomically before each use, so ids stay unique within this instance even across
     * threads; the first id is the start time in milliseconds plus one.
     */
    private val nextId = AtomicLong(System.currentTimeMillis())

    data class AnchorMatch(val anchorText: String, val similarity: Double, val anchorId: String)

    fun newTemporaryDanmaku(text: String, username: String, avatarUrl: String): DanmakuItem =
        DanmakuItem(id = nextId.incrementAndGet(), message = text, username = username, avatarUrl = avatarUrl)

    suspend fun uploadDanmaku(content: String, gameName: String, anchorText: String): Result<String> =
        api.uploadDanmaku(DanmakuItem(nextId.incrementAndGet(), content, anchorText, gameName))

    /** 下载服务器弹幕（JSON 数组：anchor / game_name / message），按游戏写入本地文件 */
    suspend fun updateLocalDanmakuFiles(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val body = api.fetchDanmakuFileFromServer(GameName.none.toString())
            val data = JSONArray(body)
            val byGame = (0 until data.length()).map { data.getJSONObject(it) }
                .groupBy { it.optString("game_name") }
            // Rows whose game_name matches no GameName are skipped. Each known game's file is
            // fully overwritten, while a game absent from this response keeps its previous file.
            byGame.forEach { (game, rows) ->
                if (GameName.entries.none { it.toString() == game }) return@forEach
                downloadedFile(game).writeText(rows.joinToString("\n") { "${it.optString("anchor")}|${it.optString("message")}" })
            }
            Result.Success(data.length())
        } catch (e: Exception) {
            Log.e(TAG, "下载弹幕文件失败", e)
            Result.Error(e)
        }
    }

    /** OCR 文字里出现某游戏的关键词即认定为该游戏 */
    fun findMatchingGameName(text: String): GameName =
        GAME_KEYWORDS.entries.firstOrNull { (_, words) -> words.any { text.contains(it) } }?.key ?: GameName.none

    fun getHintDanmaku(): List<DanmakuItem> =
        readRaw(R.raw.danmaku_hint).map { newTemporaryDanmaku(it, "", "") }

    /** 以字符二元组的 Dice 系数匹配最相近的剧情锚点，低于 0.3 视为未匹配（anchorId = "-1"） */
    fun findMatchingAnchor(gameName: String, text: String): AnchorMatch {
        // Any name without an anchor file, including "none", returns id -1 without reading any
        // resource.
        val res = ANCHOR_FILES[gameName] ?: return AnchorMatch("", 0.0, "-1")
        val best = readRaw(res).mapNotNull { splitLine(it) }
            .map { (id, anchor) -> AnchorMatch(anchor, similarity(anchor, text), id) }
            .maxByOrNull { it.similarity }
        // Below 0.3 the best text and score are still returned and only the id becomes -1; for
        // example, a best score of 0.25 gives (text, 0.25, "-1").
        return if (best == null || best.similarity < 0.3) AnchorMatch(best?.anchorText.orEmpty(), best?.similarity ?: 0.0, "-1") else best
    }

    fun getDanmakuAt(gameName: String, anchorId: String, count: Int): List<DanmakuItem> {
        val raw = DANMAKU_FILES[gameName]?.let { readRaw(it) }.orEmpty()
        val downloaded = downloadedFile(gameName).takeIf { it.isFile }?.readLines().orEmpty()
        // take(count) keeps the first matches, with raw lines ahead of downloaded ones, so
        // downloaded lines appear only when the raw lines for this anchor number fewer than count.
        return (raw + downloaded).mapNotNull { splitLine(it) }
            .filter { it.first == anchorId }
            .take(count)
            .map { (id, msg) -> DanmakuItem(nextId.incrementAndGet(), msg, id, gameName) }
    }

    private fun downloadedFile(gameName: String) = File(context.filesDir, "danmaku_$gameName.txt")

    private fun readRaw(resId: Int): List<String> =
        context.resources.openRawResource(resId).bufferedReader().use { r -> r.readLines().map { it.trim() }.filter { it.isNotEmpty() } }

    private fun splitLine(line: String): Pair<String, String>? {
        val i = line.indexOf('|')
        // Returns null for lines without '|' or starting with it. Only the first '|' splits, so
        // "12|a|b" gives ("12", "a|b").
        return if (i <= 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim()
    }

    private fun similarity(a: String, b: String): Double {
        // Builds sets of adjacent character pairs with whitespace removed. For example, "abcd"
        // gives {ab,bc,cd} and "abce" gives {ab,bc,ce}; they share 2, so the score is 2*2/(3+3) ≈
        // 0.67. A string with fewer than two non-space characters scores 0.
        fun grams(s: String) = s.filterNot { it.isWhitespace() }.windowed(2).toSet()
        val ga = grams(a)
        val gb = grams(b)
        if (ga.isEmpty() || gb.isEmpty()) return 0.0
        return 2.0 * ga.intersect(gb).size / (ga.size + gb.size)
    }

    companion object {
        /**
         * Checked in this declaration order, so text containing keywords of two games resolves to
         * the earlier entry.
         */
        private val GAME_KEYWORDS = mapOf(
            GameName.yuanshen to listOf("原神", "提瓦特", "派蒙"),
            GameName.starrail to listOf("星穹铁道", "开拓者"),
            GameName.zzz to listOf("绝区零", "新艾利都"),
            GameName.reverse1999 to listOf("重返未来", "维尔汀"),
            GameName.lysk to listOf("恋与深空"),
            GameName.evol to listOf("恋与制作人"),
            GameName.sjzw to listOf("世界之外")
        )
        private val ANCHOR_FILES = mapOf(
            "yuanshen" to R.raw.anchor_yuanshen, "starrail" to R.raw.anchor_starrail, "zzz" to R.raw.anchor_zzz,
            "reverse1999" to R.raw.anchor_reverse1999, "lysk" to R.raw.anchor_lysk, "evol" to R.raw.anchor_evol,
            "sjzw" to R.raw.anchor_sjzw
        )
        private val DANMAKU_FILES = mapOf(
            "yuanshen" to R.raw.danmaku_yuanshen, "starrail" to R.raw.danmaku_starrail, "zzz" to R.raw.danmaku_zzz,
            "reverse1999" to R.raw.danmaku_reverse1999, "lysk" to R.raw.danmaku_lysk, "evol" to R.raw.danmaku_evol,
            "sjzw" to R.raw.danmaku_sjzw
        )

        @Volatile
        private var INSTANCE: DanmakuRepository? = null

        fun getInstance(api: DanmakuApiImpl, context: Context): DanmakuRepository =
            INSTANCE ?: synchronized(this) {
                // The first caller's arguments fix the instance and later ones are ignored; only
                // the application context is kept.
                INSTANCE ?: DanmakuRepository(api, context.applicationContext).also { INSTANCE = it }
            }
    }
}
