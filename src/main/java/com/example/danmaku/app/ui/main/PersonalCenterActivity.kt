/*
 * Profile screen for the signed-in user: it loads the profile from the repository, shows nickname,
 * avatar, gender and birthday, and opens a dialog or picker for each one. Nickname, gender and
 * birthday edits all call updateUserInfo with the full nickname, icon and introduce set. The
 * fields currentIconUrl and currentIntroduce, filled when the profile loads, supply the values
 * that a given edit does not change, and the nickname is read back from the tv_nickname label.
 * Loading the profile also mirrors the user's AI clone into ClonePreferences. The class also holds
 * WeChat and QQ binding flows, whose pending state lives in fields, plus logout, account deletion
 * and share-code dialogs, all running coroutines on lifecycleScope.
 */
package com.example.danmaku.app.ui.main

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.danmaku.AiCloneChatActivity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.utils.AvatarPickUploadHelper
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.QQLoginHelper
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.app.utils.SignatureUtils
import com.example.danmaku.app.utils.WeChatLoginHelper
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

class PersonalCenterActivity : BaseActivity() {
    
    /**
     * Assigned in onCreate, yet every coroutine and binding method checks isInitialized again and
     * fetches the singleton if needed before using it.
     */
    private lateinit var userInfoRepository: UserInfoRepository
    /**
     * Avatar URL from the last profile load or the last successful upload. It is passed back on
     * every profile update (null becomes an empty string via orEmpty) so an edit to another field
     * carries the current icon.
     */
    private var currentIconUrl: String? = null
    /**
     * Filled only by loadUserInfo and never edited on this screen. It is sent with every update,
     * as an empty string when null.
     */
    private var currentIntroduce: String? = null
    /**
     * Non-null only while a WeChat authorization is pending. It is cleared when the broadcast
     * arrives, when the WeChat launch fails, and in onDestroy.
     */
    private var wechatBindReceiver: BroadcastReceiver? = null
    /**
     * Created lazily by requestBindWechat on the first bind attempt and reused by later attempts.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Listener for the pending QQ authorization. onActivityResult forwards SDK results only while
     * it is non-null, and each terminal callback sets it back to null.
     */
    private var qqBindListener: IUiListener? = null
    /** 生日 */
    private val birthCalendar = Calendar.getInstance()

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the Activity Result API requires. A non-OK result, or a result with no data URI, is
     * dropped silently, so only a real selection reaches handleSelectedAvatar.
     */
    private val pickAvatarLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        result.data?.data?.let { handleSelectedAvatar(it) }
    }
    
    /**
     * The order matters: the layout must be set before initViews looks up views, and the
     * repository must exist before loadUserInfo reads currentUser.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setupStatusBar()

        setContentView(R.layout.activity_personal_center)
        
        // 初始化 Repository
        userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
        
        initViews()
        loadUserInfo()
    }
    
    /**
     * Connects each profile row to its editor. The labels those editors read are filled in
     * asynchronously by loadUserInfo, so a tap before loading finishes sees the layout defaults.
     */
    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        
        // 头像点击
        findViewById<LinearLayout>(R.id.ll_avatar).setOnClickListener {
            pickAvatarImage()
        }
        
        // 昵称点击
        findViewById<LinearLayout>(R.id.ll_nickname).setOnClickListener {
            showEditNicknameDialog()
        }

        // 性别点击
        findViewById<LinearLayout>(R.id.ll_gender).setOnClickListener {
            showGenderDialog()
        }

        // 生日点击
        findViewById<LinearLayout>(R.id.ll_birthday).setOnClickListener {
            showBirthWheelPicker()
        }

    }
    
    override fun onResume() {
        super.onResume()
    }
    
    /**
     * Full-screen gender sheet. Gender is coded as 1 for 男 and 2 for 女. The initial highlight
     * comes from the label currently on screen, not from the server, so when the label reads 未设置
     * nothing is selected and confirm refuses to submit until a button is tapped.
     */
    private fun showGenderDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_select_gender, null)
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        // Captured by the local function and the click listeners. Null means no choice has been
        // made yet.
        var selectedGender: Int? = null

        val maleBtn = dialogView.findViewById<TextView>(R.id.btn_gender_male)
        val femaleBtn = dialogView.findViewById<TextView>(R.id.btn_gender_female)
        val cancelBtn = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val confirmBtn = dialogView.findViewById<TextView>(R.id.tv_confirm)

        val currentGender = findViewById<TextView>(R.id.tv_gender).text?.toString()
        when (currentGender) {
            "男" -> {
                selectedGender = 1
                maleBtn.setBackgroundResource(R.drawable.dialog_gender_male_selected)
                maleBtn.setTextColor(Color.WHITE)
                femaleBtn.setBackgroundResource(R.drawable.dialog_input_background)
                femaleBtn.setTextColor(Color.parseColor("#2E2E2E"))
            }
            "女" -> {
                selectedGender = 2
                femaleBtn.setBackgroundResource(R.drawable.dialog_gender_female_selected)
                femaleBtn.setTextColor(Color.WHITE)
                maleBtn.setBackgroundResource(R.drawable.dialog_input_background)
                maleBtn.setTextColor(Color.parseColor("#2E2E2E"))
            }
            else -> {
                selectedGender = null
                maleBtn.setBackgroundResource(R.drawable.dialog_input_background)
                maleBtn.setTextColor(Color.parseColor("#2E2E2E"))
                femaleBtn.setBackgroundResource(R.drawable.dialog_input_background)
                femaleBtn.setTextColor(Color.parseColor("#2E2E2E"))
            }
        }

        // Any value other than 1 selects the female style, so only 1 and 2 should be passed. The
        // listeners below pass exactly those.
        fun setGenderSelection(gender: Int) {
            selectedGender = gender
            if (gender == 1) {
                maleBtn.setBackgroundResource(R.drawable.dialog_gender_male_selected)
                maleBtn.setTextColor(Color.WHITE)
                femaleBtn.setBackgroundResource(R.drawable.dialog_input_background)
                femaleBtn.setTextColor(Color.parseColor("#2E2E2E"))
            } else {
                femaleBtn.setBackgroundResource(R.drawable.dialog_gender_female_selected)
                femaleBtn.setTextColor(Color.WHITE)
                maleBtn.setBackgroundResource(R.drawable.dialog_input_background)
                maleBtn.setTextColor(Color.parseColor("#2E2E2E"))
            }
        }

        maleBtn.setOnClickListener { setGenderSelection(1) }
        femaleBtn.setOnClickListener { setGenderSelection(2) }

        (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
            dialog.dismiss()
        }

        cancelBtn.setOnClickListener { dialog.dismiss() }
        confirmBtn.setOnClickListener {
            val g = selectedGender
            if (g == null) {
                FixedToast.showShort(this, "请选择性别")
                return@setOnClickListener
            }
            val label = if (g == 1) "男" else "女"
            // The dialog closes before the request runs. The screen label changes only after the
            // server reports success.
            dialog.dismiss()
            submitGender(g, label)
        }

        dialog.show()
    }

    /**
     * Sends the displayed nickname, the cached icon and introduce, and the new gender code. If the
     * label shows the generated fallback nickname, that string is the nickname sent. On error the
     * label keeps its old value and the exception message, or a default text, is shown.
     */
    private fun submitGender(gender: Int, label: String) {
        lifecycleScope.launch {
            if (!::userInfoRepository.isInitialized) {
                userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
            }
            val name = findViewById<TextView>(R.id.tv_nickname).text?.toString() ?: ""
            val result = userInfoRepository.updateUserInfo(
                nickname = name,
                icon = currentIconUrl.orEmpty(),
                introduce = currentIntroduce.orEmpty(),
                gender = gender
            )
            // Only Success and Error are handled, so the when covers every case only if Result has
            // just these two subtypes.
            when (result) {
                is Result.Success -> {
                    findViewById<TextView>(R.id.tv_gender).text = label
                    FixedToast.showShort(this@PersonalCenterActivity, "性别已更新")
                }
                is Result.Error -> {
                    FixedToast.showShort(
                        this@PersonalCenterActivity,
                        result.exception.message ?: "性别更新失败"
                    )
                }
            }
        }
    }

    /** 新手引导式的滚轮生日选择 */
    private fun showBirthWheelPicker() {
        // Year/month/day wheels start from birthCalendar. That is the current date unless
        // loadUserInfo parsed a stored birthday or an earlier confirm changed it.
        val view = layoutInflater.inflate(R.layout.dialog_onboarding_birth_wheel, null)
        val dialog = Dialog(this)
        dialog.setContentView(view)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Dialog width is 92% of the screen: a 1080 px wide display gives 993.6, which toInt
            // truncates to 993 px.
            val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        val npYear = view.findViewById<NumberPicker>(R.id.np_year)
        val npMonth = view.findViewById<NumberPicker>(R.id.np_month)
        val npDay = view.findViewById<NumberPicker>(R.id.np_day)

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // The year range covers the 100 years before the current year plus the current year
        // itself, 101 values in all.
        npYear.minValue = currentYear - 100
        npYear.maxValue = currentYear
        npYear.value = birthCalendar.get(Calendar.YEAR)
        // Without this, scrolling past the oldest year would wrap around to the current year.
        npYear.wrapSelectorWheel = false
        npYear.setFormatter { value -> String.format(Locale.CHINA, "%d年", value) }

        npMonth.minValue = 1
        npMonth.maxValue = 12
        // Calendar.MONTH is zero-based, hence the +1. The conversion is reversed on confirm.
        npMonth.value = birthCalendar.get(Calendar.MONTH) + 1
        npMonth.setFormatter { value -> String.format(Locale.CHINA, "%d月", value) }

        npDay.minValue = 1
        // 31 is only a starting bound. syncDayMax narrows it to the real length of the selected
        // month straight away.
        npDay.maxValue = 31
        npDay.value = birthCalendar.get(Calendar.DAY_OF_MONTH)
        npDay.setFormatter { value -> String.format(Locale.CHINA, "%d日", value) }

        // Caps the day wheel at the length of the chosen month. Example: day 31 with the month
        // changed to April gives max 30, so the day becomes 30. February gives 28 or 29 depending
        // on the year wheel. The else branch leaves any valid day unchanged, since it is already
        // at least 1.
        fun syncDayMax() {
            val year = npYear.value
            val month = npMonth.value
            val daysInMonth = maxDay(year, month)
            val currentDay = npDay.value
            npDay.minValue = 1
            npDay.maxValue = daysInMonth
            if (currentDay > daysInMonth) {
                npDay.value = daysInMonth
            } else {
                npDay.value = currentDay.coerceIn(1, daysInMonth)
            }
        }

        // Called once here so the initial range is right, then on every year or month change,
        // because leap years change February's length.
        syncDayMax()
        npYear.setOnValueChangedListener { _, _, _ -> syncDayMax() }
        npMonth.setOnValueChangedListener { _, _, _ -> syncDayMax() }

        listOf(npYear, npMonth, npDay).forEach {
            // Stops the pickers' inner text field from taking focus, so values change only by
            // scrolling and never by keyboard input.
            it.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        view.findViewById<View>(R.id.btn_birth_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_birth_confirm).setOnClickListener {
            val year = npYear.value
            val month = npMonth.value
            val day = npDay.value
            // Month goes back to zero-based. Time-of-day fields keep whatever birthCalendar
            // already held, which the yyyy-MM-dd format below ignores.
            birthCalendar.set(year, month - 1, day)
            val formatted = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(birthCalendar.time)
            // birthCalendar is updated before the server replies, so the wheel reopens on the new
            // date even if the update fails.
            submitBirthday(formatted)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Sets day 1 so the computed date is always valid whatever day the fresh Calendar held.
     * getActualMaximum then gives the month length: 30 for April, and 29 or 28 for February
     * depending on the year.
     */
    private fun maxDay(year: Int, month: Int): Int {
        val cal = Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, 1)
        }
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * Same pattern as submitGender, sending birthday as a yyyy-MM-dd string. The label is set to
     * that string only on success.
     */
    private fun submitBirthday(birth: String) {
        lifecycleScope.launch {
            if (!::userInfoRepository.isInitialized) {
                userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
            }
            val name = findViewById<TextView>(R.id.tv_nickname).text?.toString() ?: ""
            val result = userInfoRepository.updateUserInfo(
                nickname = name,
                icon = currentIconUrl.orEmpty(),
                introduce = currentIntroduce.orEmpty(),
                birthday = birth
            )
            when (result) {
                is Result.Success -> {
                    findViewById<TextView>(R.id.tv_birthday).text = birth
                    FixedToast.showShort(this@PersonalCenterActivity, "生日已更新")
                }
                is Result.Error -> {
                    FixedToast.showShort(
                        this@PersonalCenterActivity,
                        result.exception.message ?: "生日更新失败"
                    )
                }
            }
        }
    }

    /**
     * Returns silently when there is no current user, the token is blank, or fetchUserInfoApi
     * yields null. In those cases every label keeps its layout default.
     */
    private fun loadUserInfo() {
        lifecycleScope.launch {
            if (!::userInfoRepository.isInitialized) {
                userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
            }
            
            // The current user is read once. Later changes to it are not observed by this screen.
            val currentUser = userInfoRepository.currentUser.value
            if (currentUser == null) return@launch
            val token = currentUser.token
            if (token.isNullOrBlank()) return@launch

            val userInfo = userInfoRepository.fetchUserInfoApi(token) ?: return@launch
            // 保存当前用户信息
            currentIconUrl = userInfo.icon
            // Cached for later updates. Below, a blank nickname falls back to 叠叠社 followed by the
            // last seven characters of userId: 'u123456789' gives '叠叠社3456789'. takeLast returns
            // the whole id when it is shorter than seven characters.
            currentIntroduce = userInfo.introduce
            
            // 显示昵称
            findViewById<TextView>(R.id.tv_nickname).text = 
                if (userInfo.nickname.isNullOrBlank()) {
                    "叠叠社${currentUser.userId.takeLast(7)}"
                } else {
                    userInfo.nickname
                }

            val ivAvatar = findViewById<ImageView>(R.id.iv_avatar)
            // A blank icon shows the bundled placeholder. The same drawable is also passed to
            // ImageLoader as its fallback.
            if (!userInfo.icon.isNullOrBlank()) {
                ImageLoader.loadImage(this@PersonalCenterActivity, userInfo.icon, ivAvatar, R.drawable.tuanzi)
            } else {
                ivAvatar.setImageResource(R.drawable.tuanzi)
            }

            findViewById<TextView>(R.id.tv_birthday).text = if (userInfo.birthday.isNullOrBlank()) "未设置" else userInfo.birthday
            
            // Gender may arrive as a numeric code or a Chinese label. " 2 " trims to "2" and maps
            // to 女; anything else, including null, shows 未设置.
            val genderRaw = userInfo.gender?.trim() ?: ""
            val genderLabel = when (genderRaw) {
                "1", "男" -> "男"
                "2", "女" -> "女"
                else -> "未设置"
            }
            findViewById<TextView>(R.id.tv_gender).text = genderLabel

            // Non-lenient parsing rejects out-of-range values such as a month of 13 instead of
            // rolling them over. Any parse failure is swallowed and birthCalendar keeps its
            // previous value.
            userInfo.birthday?.trim()?.takeIf { it.isNotEmpty() }?.let { birthStr ->
                try {
                    SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply {
                        isLenient = false
                    }.parse(birthStr)?.let { birthCalendar.time = it }
                } catch (_: Exception) { }
            }

            // 同步自己的 AI 克隆到本地；服务端没有克隆时清除本地记录
            val myCloneResponse = userInfoRepository.getUserAiClone(token)
            // Local clone data changes only on a response with code 200. A null response or any
            // other code leaves local records untouched. A 200 response with null data means the
            // server has no clone, so the local copy is cleared.
            if (myCloneResponse != null && myCloneResponse.code == 200) {
                if (myCloneResponse.data == null) {
                    ClonePreferences.clearMyClone(this@PersonalCenterActivity, currentUser.userId)
                } else {
                    val data = myCloneResponse.data!!
                    val cloneName = data.cloneName.orEmpty()
                    ClonePreferences.saveMyClone(
                        this@PersonalCenterActivity,
                        name = cloneName,
                        username = data.username.orEmpty(),
                        intro = data.intro.orEmpty(),
                        shareCode = data.shareCode.orEmpty(),
                        sex = data.sex,
                        ownerUserId = currentUser.userId
                    )
                    // The role entry is synced only when a custom role with exactly this clone
                    // name already exists; otherwise only the clone record itself is saved.
                    if (cloneName.isNotBlank() && RolePromptManager.getCustomNames(this@PersonalCenterActivity).contains(cloneName)) {
                        ClonePreferences.syncMyCloneToRole(
                            this@PersonalCenterActivity,
                            cloneName = cloneName,
                            username = data.username.orEmpty(),
                            intro = data.intro.orEmpty(),
                            shareCode = data.shareCode.orEmpty(),
                            cloneAvatar = data.cloneAvatar,
                            sex = data.sex
                        )
                    }
                }
            }
        }
    }

    /**
     * The receiver may already have removed itself, so the unregister exception is swallowed. The
     * field is cleared before the activity goes away.
     */
    override fun onDestroy() {
        wechatBindReceiver?.let { receiver ->
            try { unregisterReceiver(receiver) } catch (_: Exception) { }
            wechatBindReceiver = null
        }
        super.onDestroy()
    }

    /**
     * The checks run in order: login token, WeChat app id, API creation, WeChat installed. Only
     * after all four pass is a receiver registered and the WeChat authorization screen launched.
     * The token is captured here and used later when the authorization code arrives.
     */
    private fun requestBindWechat() {
        if (!::userInfoRepository.isInitialized) {
            userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
        }
        val token = userInfoRepository.currentUser.value?.token?.takeIf { it.isNotBlank() } ?: run {
            FixedToast.showShort(this, "请先登录")
            return
        }
        val context = this

        if (wxApi == null) {
            val appId = WeChatLoginHelper.getWeChatAppId(context)
            if (appId.isNullOrEmpty()) {
                FixedToast.showShort(context, "微信未配置")
                return
            }
            wxApi = WeChatLoginHelper.initWeChat(context, appId)
        }
        val weChatApi = wxApi
        if (weChatApi == null) {
            FixedToast.showShort(this, "微信初始化失败")
            return
        }
        if (!weChatApi.isWXAppInstalled) {
            FixedToast.showShort(this, "请先安装微信")
            return
        }

        // This is a one-shot receiver. It ignores other actions, removes itself on the first
        // matching broadcast so a repeated broadcast is not handled twice, then checks the code
        // and app id before completing the bind.
        wechatBindReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent?.action != "com.example.danmaku.wechat.login.success") return
                val code = intent.getStringExtra("wechat_code")
                wechatBindReceiver?.let { r ->
                    try { unregisterReceiver(r) } catch (_: Exception) { }
                    wechatBindReceiver = null
                }
                if (code.isNullOrBlank()) {
                    runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "未获取到授权码，请重试") }
                    return
                }
                val appId = WeChatLoginHelper.getWeChatAppId(this@PersonalCenterActivity)
                if (appId.isNullOrEmpty()) {
                    runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "微信未配置") }
                    return
                }
                // The bind runs with the token captured when the request started, even if the
                // session changed while WeChat was in front.
                lifecycleScope.launch {
                    completeWechatBind(this@PersonalCenterActivity, userInfoRepository, token, appId, code)
                }
            }
        }
        val filter = IntentFilter("com.example.danmaku.wechat.login.success")
        // Registered before WeChat is launched so the result cannot arrive before a receiver
        // exists. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from being delivered to
        // it.
        ContextCompat.registerReceiver(context, wechatBindReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // When the launch fails, the receiver is removed at once so no stale receiver waits for a
        // broadcast that will not come.
        val launched = WeChatLoginHelper.requestWeChatLogin(wxApi)
        if (!launched) {
            wechatBindReceiver?.let { r ->
                try { unregisterReceiver(r) } catch (_: Exception) { }
            }
            wechatBindReceiver = null
            FixedToast.showShort(context, "调起微信失败，请重试")
        } else {
            FixedToast.showShort(context, "请在微信中完成授权")
        }
    }

    /**
     * The privacy grant is applied, then the SDK instance is created. Any leftover QQ session is
     * logged out and SDK caches are reset, and then login starts with get_simple_userinfo scope.
     * The result comes back through qqBindListener, which onActivityResult feeds.
     */
    private fun requestBindQQ() {
        if (!::userInfoRepository.isInitialized) {
            userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
        }
        val token = userInfoRepository.currentUser.value?.token?.takeIf { it.isNotBlank() } ?: run {
            FixedToast.showShort(this, "请先登录")
            return
        }
        val context = this

        val appId = QQLoginHelper.getQQAppId(context)
        // 发起授权前先应用隐私授权
        QQLoginHelper.applyPrivacyGrantIfAgreed(context)
        // runCatching turns any exception thrown by createInstance into null, which is then
        // handled the same way as a null instance.
        val tencent = runCatching { Tencent.createInstance(appId, context) }.getOrNull()
        if (tencent == null) {
            FixedToast.showShort(context, "QQ 初始化失败，请重试")
            return
        }
        val tag = "PersonalCenterQQ"
        // Diagnostic logging only; it does not affect the flow.
        SignatureUtils.logSignatureInfo(context, tag)
        Log.d(tag, "QQ AppId=$appId, isSessionValid=${tencent.isSessionValid()}")

        // Kept in a field because onActivityResult must pass SDK results to it. Every terminal
        // callback clears the field first, so a second delivery is not forwarded.
        qqBindListener = object : IUiListener {
            override fun onComplete(response: Any?) {
                qqBindListener = null
                // Both access_token and openid must be present and non-empty. optString returns
                // the given empty default for a missing key, which then fails the check.
                val json = response as? JSONObject ?: run {
                    runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "QQ 授权数据异常") }
                    return
                }
                val accessToken = json.optString("access_token", "")
                val openId = json.optString("openid", "")
                if (accessToken.isEmpty() || openId.isEmpty()) {
                    runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "未获取到 QQ 授权信息，请重试") }
                    return
                }
                lifecycleScope.launch {
                    completeQqBind(this@PersonalCenterActivity, userInfoRepository, token, openId, accessToken)
                }
            }

            override fun onError(error: UiError) {
                qqBindListener = null
                runOnUiThread {
                    FixedToast.showShort(this@PersonalCenterActivity, "QQ 授权失败: ${error.errorMessage}")
                }
            }

            override fun onCancel() {
                qqBindListener = null
                runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "已取消 QQ 授权") }
            }

            override fun onWarning(code: Int) { }
        }

        // 授权前先登出可能残留的 session
        runCatching {
            // Logging out first makes login start a new authorization instead of reusing an old
            // session. A failure here is only logged and does not stop the flow.
            if (tencent.isSessionValid) Log.w("PersonalCenterActivity", "检测到 QQ session 有效，先 logout() 再重新发起授权")
            tencent.logout(this@PersonalCenterActivity)
        }.onFailure { Log.e("PersonalCenterActivity", "QQ logout 失败（可忽略，继续尝试授权）", it) }

        // 授权前清除 SDK 内缓存
        Tencent.resetTargetAppInfoCache()
        Tencent.resetQQAppInfoCache()
        Tencent.resetTimAppInfoCache()

        // Return values 0, 1 and 2 are all treated as a successful launch. Any other value drops
        // the listener and shows an error.
        val ret = tencent.login(this@PersonalCenterActivity, "get_simple_userinfo", qqBindListener)
        if (ret != 0 && ret != 1 && ret != 2) {
            qqBindListener = null
            FixedToast.showShort(context, "调起 QQ 失败，请重试")
        } else {
            FixedToast.showShort(context, "请在 QQ 中完成授权")
        }
    }

    /**
     * Passes results to the Tencent SDK only while a QQ authorization is pending and the request
     * code is one of the two listed. Any exception from the SDK handlers is swallowed.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        qqBindListener?.let { listener ->
            if (requestCode in setOf(10100, 11101)) {
                try {
                    Tencent.onActivityResultData(requestCode, resultCode, data, listener)
                    // When the result code equals 11101, the data is also handed to
                    // handleResultData with the same listener.
                    if (resultCode == 11101) Tencent.handleResultData(data, listener)
                } catch (_: Exception) { }
            }
        }
    }

    /**
     * Nickname editor prefilled with the current label and the cursor at the end. The counter caps
     * its display at 8: a 10-character entry still shows 8/8. The dialog stays open after a failed
     * update so the user can edit and retry.
     */
    private fun showEditNicknameDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_edit_nickname, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val etNicknameInput = dialogView.findViewById<EditText>(R.id.et_nickname_input)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        val tvCharCount = dialogView.findViewById<TextView>(R.id.tv_char_count)
        
        // 设置标题为昵称
        tvDialogTitle.text = "修改昵称"
        
        // 设置初始字符计数
        fun updateCharCount(text: CharSequence) {
            val length = text.length.coerceAtMost(8)
            tvCharCount.text = "$length/8"
        }

        val currentName = findViewById<TextView>(R.id.tv_nickname).text?.toString() ?: ""
        etNicknameInput.setText(currentName)
        etNicknameInput.setSelection(currentName.length)
        updateCharCount(currentName)

        etNicknameInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                updateCharCount(s ?: "")
            }
        })

        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(dialogView)

        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
            dialog.dismiss()
        }

        tvCancel.setOnClickListener { dialog.dismiss() }

        tvConfirm.setOnClickListener {
            // Checks run in order: empty, shorter than two UTF-16 characters, all digits. "12345"
            // is rejected as all digits; "ab1" passes. Whitespace around the name is trimmed
            // before every check and before sending.
            val newName = etNicknameInput.text.toString().trim()
            
            // 验证昵称
            if (newName.isEmpty()) {
                FixedToast.showShort(this, "昵称不能为空")
                return@setOnClickListener
            }
            
            // 昵称长度验证（至少2个字符）
            if (newName.length < 2) {
                FixedToast.showShort(this, "昵称至少需要 2 个字符")
                return@setOnClickListener
            }
            
            // 昵称不能全是数字
            if (newName.matches(Regex("^\\d+$"))) {
                FixedToast.showShort(this, "昵称不能全是数字")
                return@setOnClickListener
            }
            
            // 更新到后端
            lifecycleScope.launch {
                if (!::userInfoRepository.isInitialized) {
                    userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
                }
                
                val result = userInfoRepository.updateUserInfo(
                    nickname = newName,
                    icon = currentIconUrl.orEmpty(),
                    introduce = currentIntroduce.orEmpty()
                )
                
                when (result) {
                    is Result.Success -> {
                        // 更新成功，刷新UI
                        findViewById<TextView>(R.id.tv_nickname).text = newName
                        FixedToast.showShort(this@PersonalCenterActivity, "昵称已更新")
                        dialog.dismiss()
                    }
                    is Result.Error -> {
                        // Server messages that mention the 6到15 range in any of three spellings
                        // are replaced with the 2到8 wording; all other messages pass through
                        // unchanged.
                        var message = result.exception.message ?: "昵称更新失败"
                        // 统一错误话术
                        if (message.contains("6到15", ignoreCase = true) || message.contains("6-15", ignoreCase = true) || message.contains("6~15", ignoreCase = true)) {
                            message = "昵称需为2到8位字符"
                        }
                        FixedToast.showShort(this@PersonalCenterActivity, message)
                    }
                }
            }
        }

        dialog.show()
    }
    
    /**
     * Start chat opens AiCloneChatActivity with no transition animation, then closes this dialog
     * 80 ms later if it is still showing. If the dialog has no window, nothing is posted and the
     * dialog stays open. The has-code link swaps this dialog for the share-code input.
     */
    private fun showAiCloneWelcomeDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_ai_clone_welcome, null)
        
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_close)
        val btnStartChat = dialogView.findViewById<LinearLayout>(R.id.btn_start_chat)
        val tvHasCode = dialogView.findViewById<TextView>(R.id.tv_has_code)
        
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        
        val window = dialog.window
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        
        ivClose.setOnClickListener { dialog.dismiss() }
        btnStartChat.setOnClickListener {
            // 立即跳转，不使用转场动画
            val intent = Intent(this, AiCloneChatActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            // 跳转后延迟关闭弹窗
            dialog.window?.decorView?.postDelayed({
                if (dialog.isShowing) dialog.dismiss()
            }, 80)
        }
        tvHasCode.setOnClickListener {
            dialog.dismiss()
            showInputShareCodeDialog()
        }
        
        dialog.show()
    }
    
    /**
     * Reuses the nickname layout with a new title and hint. Its counter counts up past 20 without
     * a cap. A blank code is refused; otherwise the dialog closes and submitShareCode runs on
     * lifecycleScope with the trimmed code.
     */
    private fun showInputShareCodeDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_edit_nickname, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val etInput = dialogView.findViewById<EditText>(R.id.et_nickname_input)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        val tvCharCount = dialogView.findViewById<TextView>(R.id.tv_char_count)
        
        tvDialogTitle.text = "输入分享码"
        etInput.hint = "请输入好友的分享码，如 STAR-2024-XXXX"
        etInput.setText("")
        tvCharCount.text = "0/20"

        etInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val len = s?.length ?: 0
                tvCharCount.text = "$len/20"
            }
        })
        
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        
        val window = dialog.window
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        
        (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
            dialog.dismiss()
        }
        
        tvCancel.setOnClickListener { dialog.dismiss() }
        tvConfirm.setOnClickListener {
            val shareCode = etInput.text.toString().trim()
            if (shareCode.isEmpty()) {
                FixedToast.showShort(this, "请输入分享码")
                return@setOnClickListener
            }
            dialog.dismiss()
            lifecycleScope.launch { submitShareCode(this@PersonalCenterActivity, shareCode) }
        }
        
        dialog.show()
    }
    
    /**
     * 显示退出登陆确认弹窗（使用样式1：标题 + 取消/退出）
     */
    private fun showLogoutConfirmDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_personal_center_confirm, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        
        // 设置标题
        tvDialogTitle.text = "你确定要退出登陆吗？"
        
        // 清空副标题
        tvDialogMessage.text = ""
        
        // 设置按钮文字
        tvCancel.text = "取消"
        // The message line is cleared above so this dialog shows only a title and two buttons.
        tvConfirm.text = "退出"
        val dialog = Dialog(this, R.style.FullScreenDialog).apply {
            setContentView(dialogView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // 点击弹窗外部关闭弹窗（点击黑色区域）
        (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
            dialog.dismiss()
        }
        
        tvCancel.setOnClickListener { dialog.dismiss() }
        // Dismiss comes first so the dialog is not left attached while doLogout moves on to the
        // login screen.
        tvConfirm.setOnClickListener {
            dialog.dismiss()
            // 执行退出登陆逻辑
            doLogout()
        }
        
        dialog.show()
    }
    
    /**
     * 显示注销账号确认弹窗（使用样式1：标题 + 说明 + 取消/确认）
     */
    private fun showDeleteAccountConfirmDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_personal_center_confirm, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        
        // 设置标题
        tvDialogTitle.text = "你确定要注销账号吗？"
        
        // 设置副标题（说明文字）
        tvDialogMessage.text = "账号一旦注销将无法恢复，请谨慎操作～"
        
        // 设置按钮文字
        tvCancel.text = "取消"
        // Confirming only opens DeleteAccountActivity; no account data is changed on this screen.
        tvConfirm.text = "确认"
        val dialog = Dialog(this, R.style.FullScreenDialog).apply {
            setContentView(dialogView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // 点击弹窗外部关闭弹窗（点击黑色区域）
        (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
            dialog.dismiss()
        }
        
        tvCancel.setOnClickListener { dialog.dismiss() }
        tvConfirm.setOnClickListener {
            dialog.dismiss()
            // 跳转到注销提示页面
            val intent = Intent(this, com.example.danmaku.app.ui.main.DeleteAccountActivity::class.java)
            startActivity(intent)
        }
        
        dialog.show()
    }
    
    /**
     * 执行退出登录
     */
    private fun doLogout() {
        // Uses a local repository reference instead of the field. On success, LoginActivity starts
        // in a new cleared task and finishAffinity closes the remaining activities, so Back cannot
        // return to this screen. On failure the user stays here and sees the error.
        lifecycleScope.launch {
            val userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
            when (val result = userInfoRepository.logout()) {
                is Result.Success -> {
                    // 退出成功，跳转到登录界面
                    val intent = Intent(this@PersonalCenterActivity, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finishAffinity()
                }
                is Result.Error -> {
                    FixedToast.showShort(this@PersonalCenterActivity, result.exception.message ?: "退出失败")
                }
            }
        }
    }

    /**
     * 拉起相册选择头像
     */
    private fun pickAvatarImage() {
        // launch throws ActivityNotFoundException when no app can handle the pick intent. Every
        // exception is caught and reported as unable to open the gallery.
        try {
            pickAvatarLauncher.launch(AvatarPickUploadHelper.pickImageIntent())
        } catch (_: Exception) {
            FixedToast.showShort(this, "无法打开相册")
        }
    }

    /**
     * Uploads the chosen image through AvatarPickUploadHelper, along with the displayed nickname
     * and the cached introduce. On success result.data becomes currentIconUrl, so later edits send
     * the new icon, and it is loaded into the avatar view with no placeholder.
     */
    private fun handleSelectedAvatar(uri: Uri) {
        lifecycleScope.launch {
            if (!::userInfoRepository.isInitialized) {
                userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
            }
            val name = findViewById<TextView>(R.id.tv_nickname).text?.toString().orEmpty()
            when (val result = AvatarPickUploadHelper.uploadAndUpdateProfile(
                context = this@PersonalCenterActivity,
                repo = userInfoRepository,
                uri = uri,
                nickname = name,
                introduce = currentIntroduce.orEmpty()
            )) {
                is Result.Success -> {
                    currentIconUrl = result.data
                    ImageLoader.loadImage(
                        this@PersonalCenterActivity,
                        result.data,
                        findViewById(R.id.iv_avatar),
                        null
                    )
                    FixedToast.showShort(this@PersonalCenterActivity, "头像已更新")
                }
                is Result.Error -> {
                    FixedToast.showShort(
                        this@PersonalCenterActivity,
                        result.exception.message ?: "头像更新失败"
                    )
                }
            }
        }
    }
}
