/*
 * Turns screen captures into on-screen comment items for the running DanmakuService, using a
 * MediaProjection for capture and the supplied coroutine scope for background work. getDanmakuList
 * captures, enhances and saves a screenshot, asks a vision model to describe it, and builds a
 * prompt for randomly picked enabled characters. It then streams LLM reply lines into DanmakuItem
 * objects; if any step throws, it falls back to a text-only prompt. Other entry points use OCR to
 * confirm the running game, match story anchors, and prefetch comments into a quick-click queue
 * that later calls drain. currentGameName is shared by most paths for enhancement, file names,
 * uploads and anchor lookups.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Context
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.os.Environment
import android.util.Log
import com.example.danmaku.app.data.Repository.AiToolsRepository
import com.example.danmaku.app.data.Repository.DanmakuRepository
import com.example.danmaku.app.data.Repository.OcrRepository
import com.example.danmaku.app.data.Repository.QwenVisionRepository
import com.example.danmaku.app.data.Repository.ScreenShotRepository
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.api.DanmakuApiImpl
import com.example.danmaku.app.data.api.DanmakuPromptConfig
import com.example.danmaku.app.data.api.OcrApiImpl
import com.example.danmaku.app.data.api.ScreenShotApiImpl
import com.example.danmaku.app.data.api.SiliconFlowApi
import com.example.danmaku.app.data.api.SiliconFlowApiProvider
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.utils.RolePromptManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the repositories and all per-session mutable state; the constructor's projection is used
 * both to build the screenshot API and to initialize the repository in init.
 */
class DanmakuDataManager(
    private val danmakuService: DanmakuService,
    private val mediaProjection: MediaProjection,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Public so callers can capture or run OCR directly; init calls initialize on it before any
     * capture in this class.
     */
    val screenShotRepository: ScreenShotRepository = ScreenShotRepository.getInstance(ScreenShotApiImpl(mediaProjection))
    val ocrRepository: OcrRepository = OcrRepository.getInstance(OcrApiImpl.getInstance())

    private val aiToolsRepository = AiToolsRepository.getInstance()
    private val danmakuRepository: DanmakuRepository = DanmakuRepository.getInstance(
        DanmakuApiImpl.getInstance(),
        danmakuService
    )
    private var siliconFlowApi: SiliconFlowApi = SiliconFlowApiProvider.getInstance(danmakuService)
    private val qwenVisionRepository = QwenVisionRepository(danmakuService)
    /**
     * Trimmed full text of the last streamed LLM response; only written after the main streaming
     * call in getDanmakuList returns normally.
     */
    private var lastTextResult: String = ""

    val TAG = "DanmakuDataManager"

    /** 弹幕流程阶段耗时日志，过滤 TAG=DanmakuPerf 或 grep "stepCost" */
    private val PERF_TAG = "DanmakuPerf"
    /**
     * Both costs use uptimeMillis, which ignores wall-clock changes. Example: roundStart 1000,
     * stepStart 1300, now 1450 gives stepCost=150ms and totalCost=450ms. Passing roundStart as
     * stepStart, as the TOTAL and ERROR lines do, makes the two values equal.
     */
    private fun logStepCost(roundId: Long, roundStart: Long, step: String, stepStart: Long) {
        val now = android.os.SystemClock.uptimeMillis()
        val stepCost = now - stepStart
        val totalCost = now - roundStart
        Log.i(PERF_TAG, "round=$roundId | $step | stepCost=${stepCost}ms | totalCost=${totalCost}ms")
    }

    /**
     * Set to true only after initialize returns without throwing, here or in
     * updateMediaProjection; a failed attempt leaves any earlier value in place.
     */
    var isScreenshotInitialized = false

    var lastAnchor = 0

    /**
     * Written only by updateScreenOrientation.
     */
    var screenOrientation: Int = 0

    /**
     * Agreement counter for the candidate game in isPlayingGameDetected; reset to 0 on
     * confirmation or when it drops to zero or below.
     */
    var matchSuccessCount = 0

    /**
     * Stays 0 until the init coroutine gets a non-null quota back.
     */
    var userCota = 0

    /**
     * Confirmed game, set by isPlayingGameDetected or enableBM25MatchingForGame; its toString()
     * feeds enhancement, screenshot names, uploads and anchor lookups.
     */
    var currentGameName: DanmakuService.GameName = DanmakuService.GameName.none 

    /**
     * Candidate game still being confirmed; separate from currentGameName, so an unconfirmed guess
     * never changes the active game.
     */
    var currentGameNameDetection: DanmakuService.GameName = DanmakuService.GameName.none 
    /**
     * Sent as anchorText by uploadUserDanmaku.
     */
    var currentGameAnchor: String = ""
    
    private lateinit var userInfoRepository: UserInfoRepository
    var userId: String = ""

    /**
     * Quick-click state: a flag, the ordered list of distinct anchor ids seen, the prefetched
     * items for those anchors, and the time of the last click.
     */
    private var isQuickClickMode = false 
    private val quickClickBuffer = mutableListOf<String>() 
    private val quickClickDanmakuQueue = mutableListOf<DanmakuItem>() 
    private var quickClickLastTime = 0L 
    /**
     * Calls less than 2000 ms apart count as quick clicks; isInQuickClickMode expires the mode
     * after twice this gap.
     */
    private val QUICK_CLICK_THRESHOLD = 2000L 

    /**
     * Capture is set up first and its failure is only logged, so construction still succeeds
     * without capture; user info is handled independently afterwards.
     */
    init {
        try {
            screenShotRepository.initialize(danmakuService, mediaProjection)
            isScreenshotInitialized = true
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing screen capture: ${e.message}")
        }

        try {
            userInfoRepository = UserInfoRepositorySingleton.getInstance(danmakuService)

            // The quota fetch runs on IO in the supplied scope, so the constructor does not wait
            // for it; userCota is written on Main.
            coroutineScope.launch(Dispatchers.IO) {
                // Reads the user once via .value, so a user who logs in after construction is not
                // picked up here.
                val loggedInUser = userInfoRepository.getCurrentUser().value
                if (loggedInUser != null) {
                    // This local shadows the userId field, which this block leaves unchanged.
                    val userId = loggedInUser.userId
                    val cota = userInfoRepository.getUserCota(userId)
                    withContext(Dispatchers.Main) {
                        // A null quota keeps the previous value, which is 0 right after
                        // construction.
                        if (cota != null) {
                            userCota = cota
                        }
                    }
                } else {
                    Log.e(TAG, "No logged in user found while fetching user cota.")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing user info: ${e.message}")
        }
    }

    /**
     * Only initialize receives the new projection; the repository instance is the one obtained at
     * construction.
     */
    fun updateMediaProjection(newProjection: MediaProjection) {
        try {
            screenShotRepository.initialize(danmakuService, newProjection)
            isScreenshotInitialized = true
            Log.d(TAG, "Screen capture re-initialized with new MediaProjection")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to re-initialize screen capture: ${e.message}")
        }

    }
    /**
     * Reports the outcome only through logs; errors are not rethrown, and other Result variants
     * are ignored.
     */
    suspend fun updateLocalDanmakuFiles() {
        val result = danmakuRepository.updateLocalDanmakuFiles()

        when (result) {
            is Result.Success -> {
                Log.d(TAG, "updateLocalDanmakuFiles: success")
            }
            is Result.Error -> {
                Log.e(TAG, "updateLocalDanmakuFiles: failed")
            }
            else -> {}
        }
    }

    /**
     * Returns every item built during the round, and also hands each one to onDanmakuItem as it
     * streams in, so callers can show items before this returns. If any step throws, a fallback
     * prompt runs. The result can then hold items from before the failure plus fallback items.
     */
    suspend fun getDanmakuList(
        isAutoDanmaku: Boolean,
        isAutoTranslate: Boolean,
        onDanmakuItem: ((DanmakuItem) -> Unit)? = null
    ): List<DanmakuItem> {
        // roundId only tags log lines so all steps of one round can be grouped.
        val roundId = android.os.SystemClock.uptimeMillis()
        val roundStart = android.os.SystemClock.uptimeMillis()
        Log.i(PERF_TAG, "round=$roundId | START | stepCost=0ms | totalCost=0ms")
        Log.d(TAG, "弹幕流程开始 round=$roundId")
        val combinedDanmakuList = mutableListOf<DanmakuItem>()

        try {
            // 1. 截图
            var t = android.os.SystemClock.uptimeMillis()
            val originalBitmap = screenShotRepository.performScreenShotOnce()
            logStepCost(roundId, roundStart, "1.screenshot_capture", t)

            // 2. 增强
            t = android.os.SystemClock.uptimeMillis()
            val enhancedBitmap = screenShotRepository.enhanceScreenshot(
                originalBitmap,
                currentGameName.toString()
            )
            logStepCost(roundId, roundStart, "2.screenshot_enhance", t)

            // 3. 保存
            t = android.os.SystemClock.uptimeMillis()
            // The path is only logged; a null from a failed save does not stop the round.
            val screenshotPath = saveBitmapToFile(danmakuService, enhancedBitmap, "_qwen")
            logStepCost(roundId, roundStart, "3.screenshot_save_debug", t)
            Log.d(TAG, "已保存截图到: $screenshotPath")
            Log.i(TAG, "round=$roundId OCR已关闭，跳过OCR识别")

            // 4. pickRandomEnabledCharacters + buildCharacterRestrict
            t = android.os.SystemClock.uptimeMillis()
            // An empty selection only logs a warning; the round continues with an empty character
            // restriction.
            val selectedCharacters = RolePromptManager.pickRandomEnabledCharacters(danmakuService)
            if (selectedCharacters.isNotEmpty()) {
                Log.d(TAG, "✅ 本轮参与角色(${selectedCharacters.size}): ${selectedCharacters.joinToString(", ")}")
            } else {
                Log.w(TAG, "⚠️ 警告：已启用的角色列表为空，弹幕可能无法正常生成")
            }
            val labelMap = RolePromptManager.getCharacterLabelMapForNames(danmakuService, selectedCharacters)
            val characterRestrict = DanmakuPromptConfig.characterRestrict(selectedCharacters, labelMap)
            logStepCost(roundId, roundStart, "4.pick_roles_build_restrict", t)

            // 5. qwenVisionRepository.getCompletionWithImage
            t = android.os.SystemClock.uptimeMillis()
            Log.i(TAG, "round=$roundId 发送图片进行多模态识图...")
            val visionPrompt = DanmakuPromptConfig.visionImagePrompt()
            // The enhanced bitmap, not the raw capture, is what the vision model sees.
            val visionResult = qwenVisionRepository.getCompletionWithImage(visionPrompt, enhancedBitmap)
            logStepCost(roundId, roundStart, "5.vision_api", t)
            Log.i(TAG, "round=$roundId 识图结果: ${visionResult.take(120)}")

            // 6. 组装 prompt
            t = android.os.SystemClock.uptimeMillis()
            // Caps the description at 50 characters plus "..."; for example, an 80-character
            // result becomes 53 characters, while 50 or fewer pass unchanged.
            val visionResultSummary = visionResult.trim().let { s ->
                if (s.length > 50) s.take(50) + "..." else s
            }
            val prompt = DanmakuPromptConfig.buildVisionDanmakuPrompt(characterRestrict, visionResultSummary)
            // The tag and tail are derived from the same restriction and summary as the prompt and
            // go to the streaming call with it.
            val (promptTag, promptTail) = DanmakuPromptConfig.buildVisionRoleInfo(characterRestrict, visionResultSummary)
            logStepCost(roundId, roundStart, "6.build_llm_prompt", t)
            Log.d(TAG, "round=$roundId 提示词长度=${prompt.length}")

            // 7. 发送 LLM（流式）
            val responseBuffer = StringBuilder()
            t = android.os.SystemClock.uptimeMillis()
            Log.i(TAG, "round=$roundId 发送给AI生成弹幕...")
            val contentLabel = DanmakuPromptConfig.contentLabelVision()
            // The lambda runs once for each reply line the service parses, while streaming is
            // still in progress. The full raw text accumulates in responseBuffer. An empty name
            // from extractCharacterName still produces an item, using whatever avatar lookup
            // returns for "".
            danmakuService.streamAiResponseForPromptWithLineParsing(prompt, promptTag, promptTail, contentLabel, 2, responseBuffer) { reply ->
                val charName = extractCharacterName(reply)
                val charAvatar = RolePromptManager.getCharacterAvatarUrl(danmakuService, charName)
                val danmakuItem = danmakuRepository.newTemporaryDanmaku(reply, charName, avatarUrl = charAvatar)
                combinedDanmakuList.add(danmakuItem)
                onDanmakuItem?.invoke(danmakuItem)
                Log.i(TAG, "round=$roundId 弹幕上屏 ${combinedDanmakuList.size}: [$charName] $reply")
            }
            lastTextResult = responseBuffer.toString().trim()
            logStepCost(roundId, roundStart, "7.llm_api_and_parse", t)
            // Text that arrived but produced no parsed lines is dropped rather than shown as one
            // item.
            if (combinedDanmakuList.isEmpty() && responseBuffer.isNotEmpty()) {
                Log.w(TAG, "round=$roundId 未解析出标准角色弹幕，跳过整段上屏，raw=${responseBuffer.take(200)}")
            } else if (combinedDanmakuList.isEmpty() && responseBuffer.isEmpty()) {
                Log.w(TAG, "round=$roundId LLM 返回为空，请确认已登录且后端 /llm/guiji/scene/、/llm/danmaku_vision/ 可用")
            }
            // Passing roundStart as the step start makes stepCost equal the full round time.
            logStepCost(roundId, roundStart, "8.TOTAL", roundStart)
            Log.i(TAG, "round=$roundId 共生成 ${combinedDanmakuList.size} 条弹幕")

        } catch (e: Exception) {
            // The exception's class name becomes the step label, so failures show up in the same
            // perf log filter.
            logStepCost(roundId, roundStart, "ERROR." + e.javaClass.simpleName, roundStart)
            Log.e(TAG, "识别过程失败", e)
            // The fallback picks a new random set of characters and skips the screenshot and
            // vision steps entirely. Its own failure is only logged, and whatever was collected is
            // still returned.
            try {
                val selectedCharacters = RolePromptManager.pickRandomEnabledCharacters(danmakuService)
                val styleSamples = RolePromptManager.getStyleSamplesForNames(danmakuService, selectedCharacters)
                val labelMap = RolePromptManager.getCharacterLabelMapForNames(danmakuService, selectedCharacters)
                val characterRestrict = DanmakuPromptConfig.characterRestrict(selectedCharacters, labelMap)
                val fallbackPrompt = DanmakuPromptConfig.buildFallbackScreenPrompt(styleSamples, characterRestrict)
                danmakuService.streamAiResponseForPromptWithLineParsing(fallbackPrompt) { reply ->
                    val charName = extractCharacterName(reply)
                    val charAvatar = RolePromptManager.getCharacterAvatarUrl(danmakuService, charName)
                    val danmakuItem = danmakuRepository.newTemporaryDanmaku(reply, charName, avatarUrl = charAvatar)
                    combinedDanmakuList.add(danmakuItem)
                    onDanmakuItem?.invoke(danmakuItem)
                }
            } catch (e2: Exception) {
                Log.e(TAG, "备用文本对话也失败", e2)
            }
        }

        return combinedDanmakuList
    }

    /**
     * 解析角色回复文本，提取角色信息
     * @param aiResponse AI返回的完整回复文本
     * @return 用|分隔的角色回复列表
     */
    private fun parseCharacterReplies(aiResponse: String): List<String> {
        // Parses free LLM text into normalized reply strings. Any exception yields an empty list
        // instead of propagating.
        try {
            val text = aiResponse.trim()
            // Blank or whitespace-only input returns an empty list before any regex work.
            if (text.isEmpty()) return emptyList()
            // Finds where each header such as 【name|label】: starts, accepting an ASCII | or a
            // fullwidth ｜ and either colon form. A header cannot span a newline.
            val starts = Regex("【[^|｜\\n]+[|｜][^】\\n]+】[：:]").findAll(text).map { it.range.first }.toList()
            // With two or more headers, text is cut at header starts, so a reply that wraps lines
            // stays in one block. For example, "【A|x】：hi\nmore【B｜y】:yo" becomes "【A|x】：hi\nmore"
            // and "【B｜y】:yo". Otherwise it falls back to one block per non-empty line.
            val blocks = if (starts.size >= 2) {
                starts.mapIndexed { i, start ->
                    val end = if (i + 1 < starts.size) starts[i + 1] else text.length
                    text.substring(start, end).trim()
                }
            } else {
                text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
            }
            // The reply group (.+) stops at a newline, so only the first line of a block's reply
            // is kept; in the example above, A's reply becomes "hi".
            val pattern = Regex("【([^|｜]+)[|｜]([^】]+)】[：:]\\s*(.+)")
            val enabledCharacters = RolePromptManager.getEnabledCharactersList(danmakuService)
            val formattedReplies = mutableListOf<String>()
            for (block in blocks) {
                val match = pattern.find(block) ?: continue
                var characterName = match.groupValues[1].trim()
                var characterIdentity = match.groupValues[2].trim()
                val reply = match.groupValues[3].trim()
                // An empty enabled list accepts every name; otherwise names outside it are
                // dropped.
                if (enabledCharacters.isNotEmpty() && !enabledCharacters.contains(characterName)) continue
                // A resolved label replaces the label the model wrote; a null keeps the model's
                // label.
                RolePromptManager.resolveCharacterLabel(danmakuService, characterName)?.let { characterIdentity = it }
                // Output always uses the fullwidth bar and fullwidth colon, whatever the input
                // used.
                formattedReplies.add("【$characterName｜$characterIdentity】：$reply")
            }
            Log.i(TAG, "成功解析出 ${formattedReplies.size} 条角色回复")
            return formattedReplies
        } catch (e: Exception) {
            Log.e(TAG, "解析角色回复失败", e)
            return emptyList()
        }
    }
    
    /**
     * 从角色回复中提取角色名
     * @param reply 角色回复文本
     * @return 角色名
     */
    private fun extractCharacterName(reply: String): String {
        try {
            // 查找【角色名｜身份】格式
            val pattern = Regex("【([^｜]+)｜[^】]+】")
            val matchResult = pattern.find(reply)
            
            if (matchResult != null) {
                val characterName = matchResult.groupValues[1].trim()
                Log.d(TAG, "提取到角色名: $characterName 来自回复: $reply")
                return characterName
            }
            
            // 如果无法提取完整格式，尝试其他方式
            val simplePattern = Regex("^([^：:\\s]{1,10})[：:]\\s*")
            val simpleMatch = simplePattern.find(reply.trim())
            if (simpleMatch != null) {
                val name = simpleMatch.groupValues[1].trim()
                // 检查是否是已启用的角色
                val enabledCharacters = RolePromptManager.getEnabledCharactersList(danmakuService)
                // A name from the simple pattern is accepted only if the enabled list is empty or
                // contains it.
                if (enabledCharacters.isEmpty() || enabledCharacters.contains(name)) {
                    Log.d(TAG, "提取到角色名(简化): $name 来自回复: $reply")
                    return name
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "提取角色名失败", e)
        }
        
        // Returned when neither pattern yields an accepted name, or when extraction throws.
        return "" // 无法提取
    }

    /**
     * Writes the bitmap as PNG under the app's external Pictures/Danmaku folder, or under
     * cache/screenshots if that folder is unavailable. It then prunes old captures and returns the
     * file's absolute path, or null when writing or pruning throws. PNG is lossless, so the
     * quality value 100 has no effect on the output.
     */
    fun saveBitmapToFile(context: Context, bitmap: Bitmap, suffix: String = ""): String? {
        // 使用应用专属的外部图片目录，无需存储权限
        
        var picturesDir: File
        
        try {
            // 获取应用的外部图片目录
            picturesDir = File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    ?: throw IllegalStateException("External files dir unavailable"),
                "Danmaku"
            )

            if (!picturesDir.exists()) {
                picturesDir.mkdirs()
            }
            Log.d(TAG, "截图保存位置: ${picturesDir.absolutePath}")
        } catch (e: Exception) {
            // 如果外部存储不可用，使用内部缓存目录
            Log.w(TAG, "外部存储不可用，使用内部缓存: ${e.message}")
            picturesDir = File(context.cacheDir, "screenshots")
            if (!picturesDir.exists()) {
                picturesDir.mkdirs()
            }
        }

        val timestamp = System.currentTimeMillis()
        // For example, with no game detected and suffix "_qwen", the name is
        // screenshot_none_<millis>_qwen.png, where <millis> is the current time in milliseconds.
        val fileName = "screenshot_${currentGameName}_$timestamp${suffix}.png"
        val file = File(picturesDir, fileName)

        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save screenshot", e)
            return null
        }

        // Pruning considers only files named screenshot_*.png, so other files in the folder are
        // never deleted.
        try {
            // 只清理自己生成的截图文件，保留最新的 10 张
            val screenshots = picturesDir.listFiles { f ->
                f.isFile && f.name.startsWith("screenshot_") && f.name.endsWith(".png")
            }
            // listFiles returns null on an I/O error, and pruning is then skipped. Otherwise, with
            // 13 matches, files are sorted oldest first and indices 0 to 2 are deleted, leaving
            // the newest 10.
            if (screenshots != null && screenshots.size > 10) {
                // 按修改时间排序
                if (screenshots.size > 1) {
                    screenshots.sortBy { it.lastModified() }
                }
                for (i in 0 until screenshots.size - 10) {
                    if (!screenshots[i].delete()) {
                        Log.e(TAG, "Failed to delete old screenshot: ${screenshots[i].absolutePath}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save screenshot", e)
            return null
        }

        return file.absolutePath
    }

    /**
     * Tags the upload with the confirmed game and the current anchor text as they are at call
     * time.
     */
    suspend fun uploadUserDanmaku(
        text: String
    ) {
        danmakuRepository.uploadDanmaku(
            content = text,
            gameName = currentGameName.toString(),
            anchorText = currentGameAnchor
        )
    }

    /**
     * Defaults to an empty username and the avatar value "user", unlike generated items, which get
     * a looked-up character avatar.
     */
    fun newTemporaryDanmaku(
        text: String,
        username: String = "",
        avatarUrl: String = "user"
    ): DanmakuItem {
        return danmakuRepository.newTemporaryDanmaku(text, username, avatarUrl)
    }


    fun updateScreenOrientation(orientation: Int) {
        screenOrientation = orientation
    }

    // 在需要立即切换到BM25匹配模式时调用
    fun enableBM25MatchingForGame(gameName: DanmakuService.GameName) {
        // Passing none is ignored, so this can set a game but never clear one.
        if (gameName != DanmakuService.GameName.none) {
            Log.d(TAG, "为游戏 $gameName 启用BM25匹配模式")
            // 切换当前游戏名称
            currentGameName = gameName
        }
    }

    /**
     * 执行内容检测的方案
     */
    suspend fun isPlayingGameDetected(): Boolean {

        // Saves and runs OCR on the raw, unenhanced capture, with no file-name suffix.
        val originalBitmap = screenShotRepository.performScreenShotOnce()
        saveBitmapToFile(danmakuService, originalBitmap)
        Log.d(TAG, "开始内容检测（备用方案）...")
        val allContent = ocrRepository.recognizeThisImage(originalBitmap)

        Log.d(TAG, "OCR识别结果: $allContent")

        // 尝试解析当前游戏
        val gameName = danmakuRepository.findMatchingGameName(allContent)

        // A candidate game is fixed by the first non-none match and is cleared when the count
        // falls to zero. Matches of that game add one and other games subtract one, so two
        // agreeing detections are needed. For example A, A gives a count of 2 and returns true,
        // while A, B, A gives 1, 0, 1 and returns false. A none result leaves the count unchanged.
        if(gameName != DanmakuService.GameName.none){
            if(currentGameNameDetection == DanmakuService.GameName.none){
                currentGameNameDetection = gameName
            }
            if(currentGameNameDetection == gameName){
                matchSuccessCount += 1
            }else{
                matchSuccessCount -= 1
                if(matchSuccessCount <= 0){
                    currentGameNameDetection = DanmakuService.GameName.none
                    matchSuccessCount = 0
                }
            }
            if(matchSuccessCount > 1){
                currentGameName = gameName
                Log.d(TAG, "内容检测匹配成功，当前游戏名称: $gameName")
                // The candidate in currentGameNameDetection is kept while the count restarts, so a
                // later confirmation again needs two agreeing matches.
                matchSuccessCount = 0

                return true
            }else{
                Log.d(TAG, "内容检测匹配成功率低，不稳定")
                return false
            }
        }else{
            Log.d(TAG, "内容检测未匹配到游戏名称")
            return false
        }
    }


    suspend fun getHintDanmakuList(): List<DanmakuItem> {
        return danmakuRepository.getHintDanmaku()
    }

    /**
     * 仅执行截图并保存，不进行OCR识别
     */
    suspend fun performScreenshotOnly(): String? {
        // Any capture exception returns null; a null from saveBitmapToFile is passed through
        // unchanged.
        try {
            val originalBitmap = screenShotRepository.performScreenShotOnce()
            val bitmapPath = saveBitmapToFile(danmakuService, originalBitmap, "_suspend_only")
            Log.d(TAG, "仅截图模式：已保存截图到 $bitmapPath")
            return bitmapPath
        } catch (e: Exception) {
            Log.e(TAG, "仅截图模式：截图失败", e)
            return null
        }
    }

    suspend fun getOcrResult(
        autoDanmaku: Boolean,
        autoTranslate: Boolean
    ): List<DanmakuItem> {

        // OCR runs on both the raw and the enhanced capture, but only the enhanced text is used
        // for anchor matching.
        val originalBitmap = screenShotRepository.performScreenShotOnce()
        val enhancedBitmap = screenShotRepository.enhanceScreenshot(shot = originalBitmap, gameName = currentGameName.toString())

        saveBitmapToFile(danmakuService, enhancedBitmap)

        val allContent = ocrRepository.recognizeThisImage(originalBitmap)

        // 实现OCR识别分析
        val allContentNew = ocrRepository.recognizeThisImage(enhancedBitmap)

        val newDetectRes = if(allContent.length>20) {
            allContent.substring(0,20)+"..."
        }else{
            allContent
        }

        Log.d(TAG, "OCR识别结果: $allContentNew")

        // The matched anchor and similarity are only logged; nothing here stores them.
        val result = danmakuRepository.findMatchingAnchor(currentGameName.toString(),allContentNew)

        val anchorText = result.anchorText

        Log.d(TAG, "匹配到的anchor原文: $anchorText")
        Log.d(TAG, "匹配度: ${result.similarity}")

        // Returns before any LLM work when auto mode is off, after OCR and matching have already
        // run.
        if(autoDanmaku==false){
            return emptyList()
        }

        // getDanmakuList takes its own new screenshot, so the capture above only feeds OCR and the
        // anchor logs.
        return getDanmakuList(
            isAutoDanmaku = autoDanmaku,
            isAutoTranslate = autoTranslate
        )
    }

    /** 快速点击模式下每个锚点最多缓存的弹幕条数 */
    private val QUICK_CLICK_DANMAKU_PER_ANCHOR = 50

    /**
     * 快速点击模式：处理单击剧情事件
     * 1. QUICK_CLICK_THRESHOLD 内连续调用时进入快速点击模式，缓存锚点
     * 2. 预加载每个锚点下的弹幕到队列
     */
    suspend fun onQuickClickStory(): Boolean {
        // On the first call quickClickLastTime is 0, so the gap is huge and the mode starts off.
        // Example: calls at 10000 and 11500 ms give a 1500 ms gap, so the mode turns on. A call at
        // 14000 ms gives 2500 ms, which turns it off and clears both caches.
        val currentTime = System.currentTimeMillis()
        val timeSinceLastClick = currentTime - quickClickLastTime

        // 判断是否进入快速点击模式
        if (timeSinceLastClick < QUICK_CLICK_THRESHOLD) {
            isQuickClickMode = true
        } else {
            // 超过阈值，退出快速点击模式，清空缓存
            isQuickClickMode = false
            quickClickBuffer.clear()
            quickClickDanmakuQueue.clear()
        }
        // The timestamp is updated before capture and OCR, so a click still counts for timing even
        // when recognition fails below.
        quickClickLastTime = currentTime

        // 识别剧情内容，找到对应的锚点
        val originalBitmap = screenShotRepository.performScreenShotOnce()
        val enhancedBitmap = screenShotRepository.enhanceScreenshot(
            shot = originalBitmap,
            gameName = currentGameName.toString()
        )
        val allContent = ocrRepository.recognizeThisImage(enhancedBitmap)
        Log.d(TAG, "快速点击识别到的剧情内容: $allContent")

        // Blank OCR text returns false, leaving the mode flag as set above.
        if (allContent.isBlank()) {
            Log.w(TAG, "快速点击未识别到剧情内容")
            return false
        }

        val result = danmakuRepository.findMatchingAnchor(currentGameName.toString(), allContent)
        val anchorId = result.anchorId
        // An anchorId of "-1" is treated as no match.
        if (anchorId == "-1") {
            Log.w(TAG, "快速点击未匹配到有效锚点")
            return false
        }

        // 缓存锚点：去重
        if (anchorId in quickClickBuffer) {
            return true
        }
        quickClickBuffer.add(anchorId)
        Log.d(TAG, "快速点击添加锚点: $anchorId, 当前队列长度: ${quickClickBuffer.size}")

        // Fetches at most QUICK_CLICK_DANMAKU_PER_ANCHOR (50) items for the new anchor and appends
        // them after those of earlier anchors.
        val danmakuList = danmakuRepository.getDanmakuAt(currentGameName.toString(), anchorId, QUICK_CLICK_DANMAKU_PER_ANCHOR)
        quickClickDanmakuQueue.addAll(danmakuList)
        Log.d(TAG, "快速点击预加载弹幕: ${danmakuList.size}条")
        return true
    }

    /**
     * 获取当前快速点击模式下的弹幕队列
     */
    fun getQuickClickDanmakuQueue(): List<DanmakuItem> {
        // Returns a new list and leaves the queue untouched; use consumeQuickClickDanmaku to
        // remove items.
        if (!isQuickClickMode || quickClickDanmakuQueue.isEmpty()) return emptyList()
        
        // 按锚点顺序组织弹幕
        val orderedList = mutableListOf<DanmakuItem>()
        // Groups items by buffer order; an item whose anchor is not in quickClickBuffer is left
        // out of the result.
        for (anchorId in quickClickBuffer) {
            val anchorDanmaku = quickClickDanmakuQueue.filter { it.anchor == anchorId }
            orderedList.addAll(anchorDanmaku)
        }
        Log.d(TAG, "快速点击模式返回弹幕队列，共${orderedList.size}条弹幕")
        return orderedList
    }

    /**
     * 检查是否处于快速点击模式
     */
    fun isInQuickClickMode(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Expiry is checked only when this is called. More than 4000 ms since the last click
        // clears the mode and both caches.
        if (isQuickClickMode && (currentTime - quickClickLastTime) > QUICK_CLICK_THRESHOLD * 2) {
            exitQuickClickMode()
        }
        return isQuickClickMode
    }

    /**
     * 退出快速点击模式，清空缓存
     */
    fun exitQuickClickMode() {
        isQuickClickMode = false
        quickClickBuffer.clear()
        quickClickDanmakuQueue.clear()
        Log.d(TAG, "退出快速点击模式")
    }

    /**
     * 获取并移除队列中的下一条弹幕
     * @return 下一条弹幕，如果队列为空则返回null
     */
    fun consumeQuickClickDanmaku(): DanmakuItem? {
        // Removes from the head, so items come out first in, first out, grouped per anchor in
        // fetch order.
        if (quickClickDanmakuQueue.isNotEmpty()) {
            val danmaku = quickClickDanmakuQueue.removeAt(0)
            Log.d(TAG, "消费快速点击弹幕: ${danmaku.message}")
            return danmaku
        }
        return null
    }

    /**
     * 处理非游戏应用的OCR识别和大模型对话
     */
    suspend fun processNonGameAppOcr(): DanmakuItem? {
        // Always returns null; any comments appear through the service's streaming call, and
        // exceptions are logged and also give null.
        return try {
            Log.d(TAG, "开始处理非游戏应用OCR识别和大模型对话")
            
            // 执行截图
            val originalBitmap = screenShotRepository.performScreenShotOnce()
            
            // 执行图像增强
            val enhancedBitmap = screenShotRepository.enhanceScreenshot(
                originalBitmap, 
                currentGameName.toString()
            )
            
            // 保存截图
            val screenshotPath = saveBitmapToFile(danmakuService, enhancedBitmap, "_non_game")
            Log.d(TAG, "已保存非游戏应用截图到: $screenshotPath")
            
            // 使用OCR识别增强图像
            var finalContent = ocrRepository.recognizeThisImage(enhancedBitmap)
            
            Log.d(TAG, "非游戏应用OCR识别结果: '$finalContent'")
            
            // 如果增强图像识别结果为空，改用原始截图识别
            if (finalContent.isEmpty()) {
                Log.w(TAG, "裁剪后OCR结果为空，尝试使用原始截图")
                finalContent = ocrRepository.recognizeThisImage(originalBitmap)
                Log.d(TAG, "原始OCR结果: '$finalContent'")
            }
            
            // 如果OCR识别到足够的文字，发送给大模型
            if (finalContent.isNotEmpty() && finalContent.length > 3) {
                Log.d(TAG, "OCR结果有效，发送给大模型进行对话")
                
                // 构建弹幕提示
                val selectedCharacters = com.example.danmaku.app.utils.RolePromptManager.pickRandomEnabledCharacters(danmakuService)
                val styleSamples = com.example.danmaku.app.utils.RolePromptManager.getStyleSamplesForNames(danmakuService, selectedCharacters)
                val labelMap = com.example.danmaku.app.utils.RolePromptManager.getCharacterLabelMapForNames(danmakuService, selectedCharacters)
                val characterRestrict = DanmakuPromptConfig.characterRestrict(selectedCharacters, labelMap)
                // The prompt builder returns both the prompt text and a file, and both are passed
                // to the streaming call together with the raw OCR text.
                val (promptText, tempFile) = DanmakuPromptConfig.buildScreenOcrPrompt(styleSamples, characterRestrict, finalContent)
                
                // 发送给大模型进行流式对话
                val contentLabel = DanmakuPromptConfig.contentLabelOcr()
                danmakuService.processVoiceDanmakuResponseStreaming(promptText, tempFile, finalContent, contentLabel, 5, false)
                
                Log.d(TAG, "非游戏应用OCR流式弹幕完成")
                null // 弹幕通过流式回调显示，不需要返回
            } else {
                Log.d(TAG, "OCR结果为空或过短，跳过大模型对话")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理非游戏应用OCR识别失败", e)
            null
        }
    }
}
