/*
 * Runs a two-page onboarding flow inside a ViewFlipper. Page 0 collects nickname, gender, birth
 * date and avatar, and page 1 lets the user pick interest chips. onCreate wires the views and
 * starts loadProfileDefaultsFromInfo, which fills still-empty fields from the server in the
 * background. The next button validates and submits through syncUserInfo before flipping to page
 * 1, and skip or complete hand off to runGoToMain. selectedGender, birthCalendar, currentIconUrl
 * and the interest set and map are shared between handlers. Network calls run on Dispatchers.IO
 * inside lifecycleScope, and their results are applied to views back on the main thread.
 */
package com.example.danmaku.app.ui.login

import android.app.Dialog
import android.graphics.Color
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.AvatarPickUploadHelper
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader
import com.google.android.flexbox.FlexboxLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 引导页：左右滑动——1) 完善基本资料 2) 添加爱好
 */
class OnboardingActivity : BaseActivity() {

    private lateinit var viewFlipper: ViewFlipper
    private lateinit var etNickname: EditText
    private lateinit var etBirth: EditText
    private lateinit var flMale: View
    private lateinit var flFemale: View
    private lateinit var flexInterests: FlexboxLayout
    private lateinit var ivAvatar: ImageView

    /**
     * Holds "male", "female" or null. It stays null until a gender card is tapped or the server
     * profile supplies one, and validateStep1 rejects null.
     */
    private var selectedGender: String? = null

    private companion object {
        private const val TAG_HOBBY = "OnboardingAddHobby"
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. A cancelled pick or a result without a data Uri is ignored
     * silently.
     */
    private val pickAvatarLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val uri = result.data?.data ?: return@registerForActivityResult
            handleAvatarPicked(uri)
        }

    /**
     * Labels currently selected on page 1. Entries are added and removed only through
     * toggleInterestChip, so they always match the chips showing the selected background.
     */
    val selectedInterestLabels = mutableSetOf<String>()
    /**
     * Maps every selectable chip label to its view. showCustomInterestDialog uses it to reject a
     * label that already exists, using exact string equality.
     */
    private val interestLabelToView = mutableMapOf<String, TextView>()
    /**
     * Starts at the current date. The birth wheel opens on this value, and both a confirmed pick
     * and a parsed server birthday overwrite it.
     */
    private val birthCalendar = Calendar.getInstance()

    /** 当前头像 URL */
    var currentIconUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_onboarding)

        val root = findViewById<View>(R.id.onboarding_root)
        // Pads only the top of the root by the status bar height and keeps the other paddings, so
        // content starts below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPadding(v.paddingLeft, sb.top, v.paddingRight, v.paddingBottom)
            insets
        }
        ViewCompat.requestApplyInsets(root)

        viewFlipper = findViewById(R.id.vf_onboarding)
        etNickname = findViewById(R.id.et_onboarding_nickname)
        etBirth = findViewById(R.id.et_onboarding_birth)
        flMale = findViewById(R.id.fl_gender_male)
        flFemale = findViewById(R.id.fl_gender_female)
        flexInterests = findViewById(R.id.flex_onboarding_interests)
        ivAvatar = findViewById(R.id.iv_onboarding_avatar)
        applyCircularAvatarClip(ivAvatar)

        ivAvatar.setOnClickListener {
            try {
                pickAvatarLauncher.launch(AvatarPickUploadHelper.pickImageIntent())
            } catch (_: Exception) {
                FixedToast.showShort(this, "无法打开相册")
            }
        }

        // Runs asynchronously, so the user may already have typed or picked values by the time it
        // finishes. It therefore only fills fields that are still empty.
        loadProfileDefaultsFromInfo()

        flMale.setOnClickListener {
            selectedGender = "male"
            flMale.setBackgroundResource(R.drawable.onboarding_gender_bg_selected)
            flFemale.setBackgroundResource(R.drawable.onboarding_gender_bg_unselected)
        }
        flFemale.setOnClickListener {
            selectedGender = "female"
            flFemale.setBackgroundResource(R.drawable.onboarding_gender_bg_selected)
            flMale.setBackgroundResource(R.drawable.onboarding_gender_bg_unselected)
        }

        etBirth.setOnClickListener { showBirthWheelPicker() }

        // Page 1 is shown only after local validation passes and the submit coroutine decides to
        // flip.
        findViewById<View>(R.id.btn_onboarding_next).setOnClickListener {
            if (!validateStep1()) return@setOnClickListener
            submitStep1AndShowInterests()
        }

        // 第二页：跳过 / 完成
        findViewById<View>(R.id.tv_onboarding_skip).setOnClickListener { goToMain(submitHobbies = false) }
        findViewById<View>(R.id.btn_onboarding_complete).setOnClickListener { goToMain(submitHobbies = true) }

        populateInterestChips()

        // On page 1, back slides to page 0 instead of leaving. On page 0, the callback disables
        // itself and re-dispatches, so the next handler or the default behaviour takes over.
        // Without disabling first, the re-dispatch would come back to this same callback.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (viewFlipper.displayedChild == 1) {
                    viewFlipper.inAnimation = android.view.animation.AnimationUtils.loadAnimation(
                        this@OnboardingActivity,
                        android.R.anim.slide_in_left
                    )
                    viewFlipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(
                        this@OnboardingActivity,
                        android.R.anim.slide_out_right
                    )
                    viewFlipper.displayedChild = 0
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun submitStep1AndShowInterests() {
        lifecycleScope.launch {
            val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
            // The user id is looked up in order: the "user_id" intent extra, the in-memory current
            // user, then the cached id. Blank values are skipped at each step, and if none is
            // found the screen closes.
            val uuid = intent?.getStringExtra("user_id")?.takeIf { it.isNotBlank() }
                ?: repo.currentUser.value?.userId?.takeIf { it.isNotBlank() }
                ?: repo.getCachedUserUuid()
            if (uuid.isNullOrEmpty()) {
                FixedToast.showShort(
                    this@OnboardingActivity,
                    "登录状态异常，请重新登录"
                )
                finish()
                return@launch
            }
            val nick = etNickname.text.toString().trim()
            val birth = etBirth.text.toString().trim()
            // Server gender code: 1 for male, 2 for female, 0 otherwise. validateStep1 has already
            // made sure a gender was picked.
            val genderInt = when (selectedGender) {
                "male" -> 1
                "female" -> 2
                else -> 0
            }

            when (val r = withContext(Dispatchers.IO) {
                syncUserInfo(repo, nick, this@OnboardingActivity, genderInt, birth)
            }) {
                is Result.Error -> {
                    Log.e(TAG_HOBBY, "updateUserInfo fail msg=${r.exception.message}", r.exception)
                    val msg = r.exception.message
                    // A duplicate nickname keeps the user on page 0 to change it. Any other error
                    // only shows a toast and still continues to interests, without marking basic
                    // info as submitted.
                    if (isNicknameDuplicateMessage(msg)) {
                        FixedToast.showShort(
                            this@OnboardingActivity,
                            getString(R.string.onboarding_nickname_occupied)
                        )
                        return@launch
                    }
                    FixedToast.showShort(
                        this@OnboardingActivity,
                        "昵称同步失败，请检查网络（可稍后在个人中心修改）"
                    )
                }
                is Result.Success -> {
                    // Basic info is marked submitted only on success, under the id resolved above.
                    repo.markBasicInfoSubmitted(uuid)
                }
            }
            viewFlipper.inAnimation = android.view.animation.AnimationUtils.loadAnimation(
                this@OnboardingActivity,
                R.anim.onboarding_slide_in_right
            )
            viewFlipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(
                this@OnboardingActivity,
                R.anim.onboarding_slide_out_left
            )
            viewFlipper.displayedChild = 1
        }
    }

    /**
     * Skip passes false and complete passes true. The rest of the exit work is delegated to
     * runGoToMain.
     */
    private fun goToMain(submitHobbies: Boolean = false) {
        lifecycleScope.launch {
            runGoToMain(submitHobbies, this@OnboardingActivity)
        }
    }

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.75, dp(10) gives
     * 27.5, which becomes 27 px.
     */
    private fun dp(v: Int): Int =
        (v * resources.displayMetrics.density).toInt()

    /**
     * Checks run in order and stop at the first failure with a toast. The nickname is checked
     * after trimming, so "A " becomes "A" and is rejected as too short.
     */
    private fun validateStep1(): Boolean {
        val nick = etNickname.text?.toString()?.trim().orEmpty()
        if (nick.isEmpty()) {
            FixedToast.showShort(
                this,
                getString(R.string.onboarding_nickname_required)
            )
            return false
        }
        if (nick.length < 2) {
            FixedToast.showShort(
                this,
                getString(R.string.onboarding_nickname_too_short)
            )
            return false
        }
        if (selectedGender == null) {
            FixedToast.showShort(this, "请选择性别")
            return false
        }
        val birth = etBirth.text?.toString()?.trim().orEmpty()
        if (birth.isEmpty()) {
            FixedToast.showShort(this, "请选择出生日期")
            return false
        }
        return true
    }

    /**
     * Both 昵称 and one of the three markers must appear. A message with 已存在 but no 昵称 returns
     * false, and so does a null or blank message.
     */
    private fun isNicknameDuplicateMessage(msg: String?): Boolean {
        val m = msg?.trim().orEmpty()
        if (m.isEmpty()) return false
        if (m.contains("昵称")) {
            // 与昵称相关且含「重复 / 已存在 / 已被占用」才视为昵称被占用
            if (m.contains("重复") || m.contains("已存在") || m.contains("已被占用")) return true
        }
        return false
    }

    private fun showBirthWheelPicker() {
        val dlgView = layoutInflater.inflate(R.layout.dialog_onboarding_birth_wheel, null)
        val dialog = Dialog(this)
        dialog.setContentView(dlgView)
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            val w = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val npYear = dlgView.findViewById<NumberPicker>(R.id.np_year)
        val npMonth = dlgView.findViewById<NumberPicker>(R.id.np_month)
        val npDay = dlgView.findViewById<NumberPicker>(R.id.np_day)
        // The year wheel covers the last 100 years up to the current year, with no wrap-around, so
        // future years cannot be chosen.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        npYear.minValue = currentYear - 100
        npYear.maxValue = currentYear
        npYear.value = birthCalendar.get(Calendar.YEAR)
        npYear.wrapSelectorWheel = false
        npYear.setFormatter { value -> "%d年".format(Locale.CHINA, value) }
        npMonth.minValue = 1
        npMonth.maxValue = 12
        // Calendar.MONTH is zero-based while the wheel shows 1–12. That is why the value gets +1
        // here and -1 on confirm.
        npMonth.value = birthCalendar.get(Calendar.MONTH) + 1
        npMonth.setFormatter { value -> "%d月".format(Locale.CHINA, value) }
        npDay.minValue = 1
        // Day starts with a 1–31 range so the initial value can be set. syncDayMax then shrinks
        // the range to the real length of the chosen month.
        npDay.maxValue = 31
        npDay.value = birthCalendar.get(Calendar.DAY_OF_MONTH)
        npDay.setFormatter { value -> "%d日".format(Locale.CHINA, value) }
        syncDayMax(npYear, npMonth, npDay)
        // Only year and month change the number of days, so the day wheel needs no listener.
        val changeListener = NumberPicker.OnValueChangeListener { _, _, _ ->
            syncDayMax(npYear, npMonth, npDay)
        }
        npYear.setOnValueChangedListener(changeListener)
        npMonth.setOnValueChangedListener(changeListener)
        for (np in listOf(npYear, npMonth, npDay)) {
            // Blocks focus on each picker's internal edit field, so the wheels can only be
            // scrolled and not typed into.
            np.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        dlgView.findViewById<View>(R.id.btn_birth_cancel).setOnClickListener { dialog.dismiss() }
        dlgView.findViewById<View>(R.id.btn_birth_confirm).setOnClickListener {
            // The chosen date is written back to birthCalendar so the wheel reopens on it. It is
            // then shown as yyyy-MM-dd, the same pattern used to parse the server birthday.
            birthCalendar.set(npYear.value, npMonth.value - 1, npDay.value)
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            etBirth.setText(fmt.format(birthCalendar.time))
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Sets day 1 so that set() cannot roll into the next month before asking for the month length.
     * For example, February gives 29 in a leap year and 28 otherwise.
     */
    private fun maxDay(year: Int, month: Int): Int {
        val cal = Calendar.getInstance()
        cal.set(year, month - 1, 1)
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * Keeps the day inside the new month. If 31 was picked and the month changes to April, the
     * maximum becomes 30 and the value is clamped from 31 to 30.
     */
    private fun syncDayMax(
        npYear: NumberPicker,
        npMonth: NumberPicker,
        npDay: NumberPicker
    ) {
        val year = npYear.value
        val month = npMonth.value
        val max = maxDay(year, month)
        val prev = npDay.value
        npDay.minValue = 1
        npDay.maxValue = max
        npDay.value = prev.coerceIn(1, max)
    }

    /**
     * Posted so the provider is installed after the view is laid out. CircularOutlineProvider
     * skips the outline while width or height is still zero.
     */
    private fun applyCircularAvatarClip(target: View) {
        target.post {
            target.clipToOutline = true
            target.outlineProvider = CircularOutlineProvider()
        }
    }

    private fun loadProfileDefaultsFromInfo() {
        lifecycleScope.launch {
            val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
            // The token comes from the in-memory user first, then the cache. With no token nothing
            // is prefilled.
            val token = repo.currentUser.value?.token?.takeIf { it.isNotBlank() }
                ?: repo.getCachedToken()
            if (token.isNullOrBlank()) return@launch

            val ui = withContext(Dispatchers.IO) {
                fetchUserInfo(repo, token)
            } ?: return@launch

            // A blank icon is stored as null. The placeholder drawable is used while the image
            // loads.
            currentIconUrl = ui.icon?.takeIf { it.isNotBlank() }
            if (!currentIconUrl.isNullOrBlank()) {
                ImageLoader.loadImage(this@OnboardingActivity, currentIconUrl!!, ivAvatar, R.drawable.tuanzi)
            }

            val birthFromServer = ui.birthday?.takeIf { it.isNotBlank() }
            // The server value is shown as-is, but birthCalendar is updated only if it parses
            // strictly as yyyy-MM-dd. Otherwise the wheel still opens on the current date.
            if (etBirth.text.isNullOrBlank() && !birthFromServer.isNullOrBlank()) {
                etBirth.setText(birthFromServer)
                try {
                    val parser = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply {
                        isLenient = false
                    }
                    parser.parse(birthFromServer.trim())?.let { birthCalendar.time = it }
                } catch (_: Exception) {
                    // keep default calendar
                }
            }

            // Accepts either numeric codes or Chinese labels from the server. Anything else leaves
            // the gender unset, and a choice the user already made is never overwritten.
            val genderProfile = when (ui.gender?.trim().orEmpty()) {
                "1", "男" -> "male"
                "2", "女" -> "female"
                else -> null
            }
            if (genderProfile != null && selectedGender == null) {
                selectedGender = genderProfile
                if (genderProfile == "male") {
                    flMale.setBackgroundResource(R.drawable.onboarding_gender_bg_selected)
                    flFemale.setBackgroundResource(R.drawable.onboarding_gender_bg_unselected)
                } else {
                    flFemale.setBackgroundResource(R.drawable.onboarding_gender_bg_selected)
                    flMale.setBackgroundResource(R.drawable.onboarding_gender_bg_unselected)
                }
            }

        }
    }

    private fun handleAvatarPicked(uri: Uri) {
        lifecycleScope.launch {
            val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
            // A blank nickname field falls back to the current user's display name, or to an empty
            // string.
            val nick = etNickname.text.toString().trim().ifBlank {
                repo.currentUser.value?.displayName.orEmpty()
            }
            when (val res = withContext(Dispatchers.IO) {
                uploadAvatar(this@OnboardingActivity, repo, uri, nick)
            }) {
                is Result.Success -> {
                    // On success the returned data is treated as the new icon URL and shown
                    // without a placeholder. On error, the exception message is preferred over the
                    // generic text.
                    currentIconUrl = res.data
                    ImageLoader.loadImage(this@OnboardingActivity, res.data, ivAvatar, null)
                    FixedToast.showShort(this@OnboardingActivity, "头像已更新")
                }
                is Result.Error -> {
                    FixedToast.showShort(this@OnboardingActivity, res.exception.message ?: "头像更新失败")
                }
            }
        }
    }

    private val presetInterests by lazy {
        listOf(
            "二次元", "喜欢看电影", "小说党", "游戏达人", "科技数码", "体育运动",
            "健身", "美食", "旅游出行", "绘画", "音乐", "户外潮流", "汽车文化",
            "漫画", "人工智能", "动漫", "健康管理", "时尚美妆"
        )
    }

    /**
     * Rebuilds page 1 from scratch and clears the label map and selection, so they cannot refer to
     * removed views. The add chip is appended last, and showCustomInterestDialog relies on that
     * position.
     */
    private fun populateInterestChips() {
        flexInterests.removeAllViews()
        interestLabelToView.clear()
        selectedInterestLabels.clear()
        for (label in presetInterests) {
            flexInterests.addView(makeSelectableChip(label))
        }
        flexInterests.addView(makeAddChip())
    }

    /**
     * Besides building the chip, this registers it in interestLabelToView. A chip created any
     * other way would escape the duplicate check.
     */
    private fun makeSelectableChip(label: String): TextView {
        val tv = TextView(this).apply {
            text = label
            setTextColor(Color.parseColor("#2E2E2E"))
            textSize = 14f
            val ph = dp(10)
            setPadding(dp(16), ph, dp(16), ph)
            setBackgroundResource(R.drawable.onboarding_chip_normal)
            layoutParams = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
            setOnClickListener { toggleInterestChip(label, this) }
        }
        interestLabelToView[label] = tv
        return tv
    }

    private fun makeAddChip(): TextView {
        return TextView(this).apply {
            text = getString(R.string.onboarding_add_chip)
            setTextColor(Color.parseColor("#FA8CBD"))
            textSize = 14f
            val ph = dp(10)
            setPadding(dp(16), ph, dp(16), ph)
            setBackgroundResource(R.drawable.onboarding_chip_normal)
            layoutParams = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
            setOnClickListener { showCustomInterestDialog() }
        }
    }

    /**
     * Toggling flips both set membership and background together, so the selected set and the
     * visuals stay in step.
     */
    private fun toggleInterestChip(label: String, tv: TextView) {
        if (selectedInterestLabels.contains(label)) {
            selectedInterestLabels.remove(label)
            tv.setBackgroundResource(R.drawable.onboarding_chip_normal)
        } else {
            selectedInterestLabels.add(label)
            tv.setBackgroundResource(R.drawable.onboarding_chip_selected)
        }
    }

    private fun showCustomInterestDialog() {
        val dlgView = LayoutInflater.from(this).inflate(R.layout.dialog_onboarding_custom_interest, null)
        val et = dlgView.findViewById<EditText>(R.id.et_custom_interest)
        val dialog = Dialog(this)
        dialog.setContentView(dlgView)
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            val w = (resources.displayMetrics.widthPixels * 0.86f).toInt()
            setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dlgView.findViewById<View>(R.id.btn_custom_cancel).setOnClickListener { dialog.dismiss() }
        dlgView.findViewById<View>(R.id.btn_custom_confirm).setOnClickListener {
            val text = et.text?.toString()?.trim().orEmpty()
            // Empty input keeps the dialog open for another try. A duplicate label closes it
            // without changing the existing chip's selection.
            if (text.isEmpty()) {
                FixedToast.showShort(this, "请输入兴趣内容")
                return@setOnClickListener
            }
            if (interestLabelToView.containsKey(text)) {
                FixedToast.showShort(this, "该标签已存在")
                dialog.dismiss()
                return@setOnClickListener
            }
            // The new chip goes just before the add chip. With the 18 presets plus the add chip
            // there are 19 children, so it is inserted at index 18 and the add chip moves to 19.
            // The new chip is then selected right away.
            val chip = makeSelectableChip(text)
            val count = flexInterests.childCount
            val addIndex = count - 1
            if (addIndex >= 0) flexInterests.addView(chip, addIndex) else flexInterests.addView(chip)
            toggleInterestChip(text, chip)
            dialog.dismiss()
        }
        dialog.show()
    }
}

/** 让 [View] 外轮廓为圆形 */
private class CircularOutlineProvider : ViewOutlineProvider() {
    /**
     * The corner radius is half the shorter side, so a square view becomes a circle. For example,
     * 120×120 gives radius 60, while a non-square view gets a pill shape.
     */
    override fun getOutline(view: View, outline: Outline) {
        val size = minOf(view.width, view.height)
        if (size <= 0) return
        outline.setRoundRect(0, 0, view.width, view.height, size / 2f)
    }
}
