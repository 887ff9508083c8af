/*
 * Renders the current user's profile page (nickname, avatar, points, check-in totals, a tag and
 * days since joining) and the entries for settings, sharing, feedback and copying contact details.
 * On view creation it binds views and listeners, fills placeholders on a fresh start, paints any
 * cached user record from the repository, and then requests a fresh copy through the API. onResume
 * repeats the API load and refreshes the settings badge, and the isLoadingUserInfo flag keeps a
 * second load from starting while one is in flight. Check-in disables the button, calls the
 * repository, and on success shows two stacked banners over the activity content before reloading
 * user info.
 */
package com.example.danmaku.app.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.example.danmaku.BuildConfig
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.database.UserInfo
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.main.MyAiCloneActivity
import com.example.danmaku.app.ui.main.PersonalCenterActivity
import com.example.danmaku.app.ui.main.SettingsActivity
import com.example.danmaku.app.utils.AboutUsBadgePrefs
import com.example.danmaku.app.utils.AppUpdateHandler
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * 个人中心 Fragment
 */
class ProfileFragment : Fragment() {
    
    /**
     * View references are filled by initViews from the inflated layout. Every use goes through a
     * safe call, so an id missing from the layout just skips that update instead of crashing.
     */
    private var tvNickname: TextView? = null
    private var tvUserTag: TextView? = null
    private var tvJoinDays: TextView? = null
    private var tvPoints: TextView? = null
    /**
     * A TextView used as the check-in button. Its label doubles as the checked-in marker that
     * handleCheckin compares against, so the label and the clickable state must be changed
     * together.
     */
    private var btnCheckin: TextView? = null
    private var tvTotalCheckin: TextView? = null
    private var tvTodayReward: TextView? = null
    private var ivAvatar: ImageView? = null
    /** 设置入口中的绿点 */
    private var ivSettingsBadge: ImageView? = null
    
    // 防止重复加载用户信息
    private var isLoadingUserInfo = false
    
    // 状态管理
    private var userInfo: UserInfo? = null
    
    companion object {
        /**
         * Takes no arguments and puts nothing in a Bundle, so the fragment depends on no arguments
         * being restored.
         */
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Order matters: the field lookups in initViews must run before setupClickListeners and
        // setDefaultValues, which read those fields.
        initViews(view)
        setupClickListeners(view)
        
        // Placeholders are written only on a fresh creation. A restore from saved state skips
        // them, and the two loads below fill the views either way.
        if (savedInstanceState == null) {
            setDefaultValues()
        }
        
        // 首先尝试加载缓存的用户信息
        loadCachedUserInfo()
        
        // 加载用户信息
        loadUserInfo()
    }
    
    override fun onResume() {
        super.onResume()
        if (isAdded) {
            // On first display this runs right after the call in onViewCreated. If that load is
            // still in flight, isLoadingUserInfo makes this call return at once.
            loadUserInfo()
            refreshSettingsEntryBadge()
            // 后台刷新「关于我们」绿点状态，完成后更新设置入口的绿点
            AppUpdateHandler.refreshAboutUsBadgesInBackground(requireContext().applicationContext) {
                if (isAdded) refreshSettingsEntryBadge()
            }
        }
    }
    
    /**
     * Mirrors the logged-out branch of updateUserInfoUI, except that the nickname shows a loading
     * text rather than the not-logged-in text.
     */
    private fun setDefaultValues() {
        tvNickname?.text = getString(R.string.profile_loading)
        tvPoints?.text = "0"
        tvTotalCheckin?.text = "0"
        tvTodayReward?.text = "0"
        tvUserTag?.text = getString(R.string.profile_new_user)
        tvJoinDays?.text = getString(R.string.profile_join_days_format, 0)
    }
    
    private fun initViews(view: View) {
        ivAvatar = view.findViewById(R.id.iv_avatar)
        tvNickname = view.findViewById(R.id.tv_nickname)
        tvUserTag = view.findViewById(R.id.tv_user_tag)
        tvJoinDays = view.findViewById(R.id.tv_join_days)
        tvPoints = view.findViewById(R.id.tv_points)
        btnCheckin = view.findViewById(R.id.btn_checkin)
        tvTotalCheckin = view.findViewById(R.id.tv_total_checkin)
        tvTodayReward = view.findViewById(R.id.tv_today_reward)
        ivSettingsBadge = view.findViewById(R.id.iv_settings_badge)
    }
    
    /**
     * Several entries only show a toast or copy a fixed string, and the navigation entries start
     * activities with no extras. The AI clone entry is kept only when the build flag allows it.
     */
    private fun setupClickListeners(view: View) {
        // 签到按钮
        btnCheckin?.setOnClickListener {
            handleCheckin()
        }
        
        // 积分区域点击
        view.findViewById<View>(R.id.ll_points_container)?.setOnClickListener {
            // The points area and the promotion banner both show the same "temporarily
            // unavailable" toast and do nothing else.
            FixedToast.showLong(requireContext(), getString(R.string.recharge_temporarily_unavailable))
        }
        
        // 充值banner点击
        view.findViewById<LinearLayout>(R.id.ll_promotion_banner)?.setOnClickListener {
            FixedToast.showLong(requireContext(), getString(R.string.recharge_temporarily_unavailable))
        }
        
        // 复制联系方式
        view.findViewById<TextView>(R.id.btn_copy_contact)?.setOnClickListener {
            // Copies a fixed contact string. copyToClipboard also shows a toast that echoes the
            // copied text.
            copyToClipboard(
                "100000001",
                getString(R.string.profile_copy_label_contact)
            )
        }
        
        // 在线提交
        view.findViewById<LinearLayout>(R.id.ll_submit_feedback)?.setOnClickListener {
            openEmailFeedback()
        }
        
        // 分享应用
        view.findViewById<LinearLayout>(R.id.ll_share)?.setOnClickListener {
            handleShare()
        }
        
        // 商务合作
        view.findViewById<LinearLayout>(R.id.ll_business)?.setOnClickListener {
            copyToClipboard(
                "feedback@app.example",
                getString(R.string.profile_copy_label_business)
            )
        }
        
        // 设置点击
        view.findViewById<LinearLayout>(R.id.ll_settings)?.setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }
        // Sets the badge as soon as the view exists, so it is correct before onResume's background
        // refresh returns.
        refreshSettingsEntryBadge()
        
        val btnMyAiClone = view.findViewById<LinearLayout>(R.id.ll_my_ai_clone)
        // ENABLE_AI_CLONE is a build-time constant. When it is false the entry is hidden and no
        // listener is attached.
        if (BuildConfig.ENABLE_AI_CLONE) {
            btnMyAiClone?.setOnClickListener {
                startActivity(Intent(requireContext(), MyAiCloneActivity::class.java))
            }
        } else {
            btnMyAiClone?.visibility = View.GONE
        }
        
        // 个人中心点击（头像或昵称区域）
        val openPersonalCenter = {
            startActivity(Intent(requireContext(), PersonalCenterActivity::class.java))
        }
        // The avatar and the nickname share one lambda, so both open the same screen.
        ivAvatar?.setOnClickListener { openPersonalCenter() }
        tvNickname?.setOnClickListener { openPersonalCenter() }
    }
    
    /** 根据 [AboutUsBadgePrefs] 控制设置入口的绿点 */
    private fun refreshSettingsEntryBadge() {
        // This can be reached from AppUpdateHandler's background callback. The guard matters
        // because requireContext throws IllegalStateException once the fragment is detached.
        if (!isAdded) return
        ivSettingsBadge?.visibility = if (
            AboutUsBadgePrefs.shouldShowSettingsDot(requireContext())
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
    
    /**
     * 加载缓存的用户信息（从数据库）
     * 从数据库读取缓存数据，如果存在则立即显示
     */
    private fun loadCachedUserInfo() {
        // Shows a cached record immediately, if one exists, while loadUserInfo fetches fresh data.
        // It returns silently when there is no current user or the userId is blank, and it leaves
        // the views untouched in those cases.
        if (!isAdded) return
        
        lifecycleScope.launch {
            try {
                val repository = UserInfoRepositorySingleton.getInstance(requireContext())
                val currentUser = repository.currentUser.value ?: return@launch
                
                if (currentUser.userId.isNullOrBlank()) return@launch
                
                val cachedUserInfo = repository.getUserInfoSync(currentUser.userId)
                // isAdded is checked again because the fragment may detach while the repository
                // read is suspended.
                if (cachedUserInfo != null && isAdded) {
                    updateUserInfoUI(cachedUserInfo)
                    Log.d("ProfileFragment", "显示缓存的用户信息: ${cachedUserInfo.nickname}")
                }
            } catch (e: Exception) {
                Log.e("ProfileFragment", "加载缓存用户信息失败", e)
            }
        }
    }
    
    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        // A single API load is allowed at a time. Later calls while one is running are dropped,
        // not queued, so a call made during a load does not trigger a second fetch.
        if (!isAdded) return
        
        // 防止重复加载
        if (isLoadingUserInfo) {
            Log.d("ProfileFragment", "用户信息正在加载中，跳过重复请求")
            return
        }
        
        // The flag is set before launching and cleared in finally. It is therefore reset on every
        // exit: the early return, an exception, and coroutine cancellation when the lifecycle
        // ends.
        isLoadingUserInfo = true
        lifecycleScope.launch {
            try {
                val repository = UserInfoRepositorySingleton.getInstance(requireContext())
                val currentUser = repository.currentUser.value
                
                // No user or a blank token counts as logged out. The UI is reset even if a cached
                // record was painted earlier.
                if (currentUser == null || currentUser.token.isNullOrBlank()) {
                    if (isAdded) {
                        updateUserInfoUI(null)
                    }
                    return@launch
                }
                
                // 通过API获取用户信息
                val apiUserInfo = repository.getUserInfoFromApi(currentUser.token)
                
                // 更新内存状态
                userInfo = apiUserInfo
                
                // The result is stored in userInfo before the isAdded check, so the in-memory copy
                // updates even when the views can't be.
                if (isAdded) {
                    updateUserInfoUI(apiUserInfo)
                }
            } catch (e: Exception) {
                // Any failure, network or parsing, falls back to the logged-out UI, which replaces
                // whatever the cache had shown.
                Log.e("ProfileFragment", "加载用户信息失败", e)
                if (isAdded) {
                    updateUserInfoUI(null)
                }
            } finally {
                isLoadingUserInfo = false
            }
        }
    }
    
    /**
     * 更新用户信息UI
     */
    private fun updateUserInfoUI(userInfo: UserInfo?) {
        // A null argument means "no usable user" and resets every field to zero or default text. A
        // non-null user drives every field, including the check-in button state.
        if (userInfo != null) {
            // 昵称显示
            tvNickname?.text = userInfo.nickname ?: getString(R.string.profile_nickname_unset)
            
            // 头像显示
            Log.d("ProfileFragment", "========== 更新用户头像 ==========")
            Log.d("ProfileFragment", "用户UUID: ${userInfo.uuid}")
            Log.d("ProfileFragment", "用户昵称: ${userInfo.nickname}")
            Log.d("ProfileFragment", "头像URL (icon): ${userInfo.icon}")
            Log.d("ProfileFragment", "头像URL是否为空: ${userInfo.icon.isNullOrBlank()}")
            
            // The URL must be non-blank and the view bound before ImageLoader is used. Otherwise
            // the default drawable is set directly, the same one passed to ImageLoader as its
            // placeholder.
            if (!userInfo.icon.isNullOrBlank() && ivAvatar != null) {
                Log.d("ProfileFragment", "开始加载头像: ${userInfo.icon}")
                ImageLoader.loadImage(
                    requireContext(),
                    userInfo.icon,
                    ivAvatar!!,
                    R.drawable.tuanzi
                )
            } else {
                Log.w("ProfileFragment", "头像URL为空或ImageView未初始化，使用默认头像")
                ivAvatar?.setImageResource(R.drawable.tuanzi)
            }
            Log.d("ProfileFragment", "======================================")
            
            // 积分显示
            tvPoints?.text = "${userInfo.cota}"
            
            // 签到信息
            tvTotalCheckin?.text = "${userInfo.checkinNumber}"
            // Today's reward is a fixed literal that ignores the user data. It is the same literal
            // handleCheckin passes to showPointsAddedToast, so the two must be changed together.
            tvTodayReward?.text = "10000"
            
            // 签到按钮状态 - 根据今日是否已签到
            updateCheckinButtonState(userInfo.checkinToday)
            
            // 用户标签 - 根据签到次数生成
            tvUserTag?.text = getUserTag(userInfo.checkinNumber)
            
            // 加入时间 - 根据注册时间计算天数
            val joinDays = calculateJoinDays(userInfo.registrationTime)
            // Example: a registration string naming today gives 1, so the text reads as day 1. A
            // blank or unparseable value gives 0.
            tvJoinDays?.text = getString(R.string.profile_join_days_format, joinDays)
        } else {
            // 未登录状态
            tvNickname?.text = getString(R.string.profile_not_logged_in)
            tvPoints?.text = "0"
            tvTotalCheckin?.text = "0"
            tvTodayReward?.text = "0"
            tvUserTag?.text = getString(R.string.profile_new_user)
            tvJoinDays?.text = getString(R.string.profile_join_days_format, 0)
            // The logged-out state re-enables the check-in button, so a logged-out user can tap it
            // and reach the sign-in prompt in handleCheckin.
            updateCheckinButtonState(false)
        }
    }
    
    /**
     * 根据签到次数获取用户标签
     */
    private fun getUserTag(checkinNumber: Int): String {
        // Thresholds are tested from highest to lowest, so the first match wins. 120 gives the
        // veteran tag, 75 gives rising, 20 gives beginner, and 19, 0 or a negative count give the
        // new-user text.
        return when {
            checkinNumber >= 100 -> getString(R.string.profile_tag_veteran)
            checkinNumber >= 50 -> getString(R.string.profile_tag_rising)
            checkinNumber >= 20 -> getString(R.string.profile_tag_beginner)
            else -> getString(R.string.profile_new_user)
        }
    }
    
    /**
     * 计算加入天数
     */
    private fun calculateJoinDays(registrationTime: String?): Int {
        // Only the yyyy-MM-dd prefix is read. parse(String) starts at the beginning and ignores
        // trailing text, so a value with a time part still parses, and the date is taken as local
        // midnight.
        if (registrationTime.isNullOrBlank()) return 0
        
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val regDate = dateFormat.parse(registrationTime)
            if (regDate != null) {
                val now = Calendar.getInstance()
                val diffInMillis = now.timeInMillis - regDate.time
                // Integer division by 86,400,000 ms truncates toward zero. 36 hours elapsed gives
                // 1, and the +1 makes it 2. Under 24 hours gives 0, which becomes day 1.
                val diffInDays = (diffInMillis / (1000 * 60 * 60 * 24)).toInt()
                diffInDays + 1  // 加入第N天
            } else {
                // Unreachable in practice, because parse throws ParseException instead of
                // returning null. That exception lands in the catch below and also yields 0.
                0
            }
        } catch (e: Exception) {
            Log.e("ProfileFragment", "计算加入天数失败", e)
            0
        }
    }
    
    /**
     * 更新签到按钮状态
     */
    private fun updateCheckinButtonState(isCheckedIn: Boolean) {
        // The label, background and clickability all switch back in the unchecked state. The
        // unchecked background is the one the layout gave the button.
        btnCheckin?.let { button ->
            if (isCheckedIn) {
                // 已签到状态
                button.text = getString(R.string.profile_checked_in)
                button.background = ContextCompat.getDrawable(requireContext(), R.drawable.btn_checkin_checked_background)
                // Turning off clicks here is what keeps a checked-in user from reaching
                // handleCheckin. handleCheckin still compares the label as a second check.
                button.isClickable = false
                button.isFocusable = false
            } else {
                // 未签到状态
                button.text = getString(R.string.profile_check_in)
                button.background = ContextCompat.getDrawable(requireContext(), R.drawable.main_checkin_bg)
                button.isClickable = true
                button.isFocusable = true
            }
        }
    }
    
    /**
     * 处理签到
     */
    private fun handleCheckin() {
        btnCheckin?.let { button ->
            val strCheckedIn = getString(R.string.profile_checked_in)
            // The label is the only record in the fragment of today's check-in. This equality
            // check depends on updateCheckinButtonState and the success branch below both setting
            // exactly this string.
            if (button.text == strCheckedIn) {
                return  // 已经签到，不再处理
            }
            
            // 立即禁用按钮，防止重复点击
            button.isClickable = false
            button.isFocusable = false
            
            lifecycleScope.launch {
                try {
                    val repository = UserInfoRepositorySingleton.getInstance(requireContext())
                    val currentUser = repository.currentUser.value
                    
                    // A missing user or a blank token prompts sign-in and returns without calling
                    // the repository.
                    if (currentUser == null || currentUser.token.isBlank()) {
                        FixedToast.showShort(requireContext(), getString(R.string.profile_sign_in_first))
                        // 恢复按钮状态
                        button.isClickable = true
                        button.isFocusable = true
                        return@launch
                    }
                    
                    val result = repository.dailyCheckIn(currentUser.token)
                    when (result) {
                        is Result.Success -> {
                            val response = result.data
                            // Only code 200 counts as success. On success the label and background
                            // switch to the same checked-in look that
                            // updateCheckinButtonState(true) uses, two banners are shown, and
                            // loadUserInfo refreshes the totals. Any other code shows the server
                            // message, or a default text when it is null.
                            if (response.code == 200) {
                                // 签到成功，更新UI
                                button.text = getString(R.string.profile_checked_in)
                                button.background = ContextCompat.getDrawable(
                                    requireContext(), 
                                    R.drawable.btn_checkin_checked_background
                                )
                                // 保持禁用状态
                                
                                // 显示签到成功toast
                                showCheckinSuccessToast()
                                
                                // 延迟显示积分增加toast
                                view?.postDelayed({
                                    // The 400 ms delay lets the first banner, which fades in over
                                    // 300 ms, appear before the points banner. If the view is
                                    // already destroyed, view is null and nothing is posted.
                                    showPointsAddedToast(10000)
                                }, 400)
                                
                                // 重新加载用户信息以刷新签到天数等
                                loadUserInfo()
                            } else {
                                FixedToast.showShort(
                                    requireContext(), 
                                    response.message ?: getString(R.string.profile_check_in_failed)
                                )
                                // 恢复按钮状态
                                button.isClickable = true
                                button.isFocusable = true
                            }
                        }
                        is Result.Error -> {
                            // Result.Error and a thrown exception are handled the same way: log
                            // the error, show a retry toast, and re-enable the button.
                            Log.e("ProfileFragment", "签到失败", result.exception)
                            FixedToast.showShort(requireContext(), getString(R.string.profile_check_in_retry))
                            // 恢复按钮状态
                            button.isClickable = true
                            button.isFocusable = true
                        }
                    }
                } catch (e: Exception) {
                    Log.e("ProfileFragment", "签到异常", e)
                    FixedToast.showShort(requireContext(), getString(R.string.profile_check_in_retry))
                    // 恢复按钮状态
                    button.isClickable = true
                    button.isFocusable = true
                }
            }
        }
    }
    
    /**
     * 显示签到成功toast
     */
    private fun showCheckinSuccessToast() {
        // The banner is added to the activity's content frame, so it overlays the whole screen,
        // not just this fragment. The method returns quietly when the fragment has no activity.
        val rootView = activity?.window?.decorView?.findViewById<ViewGroup>(android.R.id.content) ?: return
        
        // 移除已存在的toast
        rootView.findViewById<View>(R.id.top_toast_container)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        
        val toastView = LayoutInflater.from(requireContext())
            .inflate(R.layout.top_toast_notification, null)
        
        // The fixed id lets the next call find and remove a banner still on screen, so at most one
        // success banner exists at a time.
        toastView.id = R.id.top_toast_container
        val ivIcon = toastView.findViewById<ImageView>(R.id.iv_toast_icon)
        val tvMessage = toastView.findViewById<TextView>(R.id.tv_toast_message)
        
        // The oval outline is taken from the view's current size when it is laid out, and
        // clipToOutline then crops the icon to a circle.
        ivIcon.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        ivIcon.clipToOutline = true
        
        val message = getString(R.string.profile_sign_in_success)
        val spannableString = SpannableString(message)
        // The color span covers the whole message, from 0 to its length, so every character gets
        // the same color.
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FA8CBD")),
            0,
            message.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvMessage.text = spannableString
        
        // The layout was inflated with a null parent, so its root layout params were dropped.
        // These FrameLayout params supply the size and position instead.
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP
            val screenHeight = resources.displayMetrics.heightPixels
            // The offset is 4% of screen height. On a screen 2400 px high, that is 96 px below the
            // top.
            topMargin = (screenHeight * 0.04).toInt()
        }
        
        rootView.addView(toastView, layoutParams)
        
        // The banner fades in over 300 ms, stays until 3000 ms after it was posted, then fades out
        // over 300 ms and removes itself.
        toastView.alpha = 0f
        toastView.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        
        // If a newer banner has already removed this one, its parent is null, the safe cast yields
        // null, and removeView is skipped.
        toastView.postDelayed({
            toastView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    (toastView.parent as? ViewGroup)?.removeView(toastView)
                }
                .start()
        }, 3000)
    }
    
    /**
     * 显示积分增加toast
     */
    private fun showPointsAddedToast(points: Int) {
        val rootView = activity?.window?.decorView?.findViewById<ViewGroup>(android.R.id.content) ?: return
        
        // 移除已存在的toast
        rootView.findViewById<View>(R.id.points_toast_container)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        
        val toastView = LayoutInflater.from(requireContext())
            .inflate(R.layout.top_toast_notification, null)
        
        // A different id from the success banner, so the two coexist and each call replaces only
        // its own earlier copy.
        toastView.id = R.id.points_toast_container
        val ivIcon = toastView.findViewById<ImageView>(R.id.iv_toast_icon)
        val tvMessage = toastView.findViewById<TextView>(R.id.tv_toast_message)
        
        // The icon is resized to 24 dp. At density 3.0 that is 72 px per side, truncated toward
        // zero.
        ivIcon.layoutParams.width = (24 * resources.displayMetrics.density).toInt()
        ivIcon.layoutParams.height = (24 * resources.displayMetrics.density).toInt()
        ivIcon.setImageResource(R.drawable.recharge)
        ivIcon.scaleType = ImageView.ScaleType.CENTER_CROP
        
        ivIcon.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        ivIcon.clipToOutline = true
        
        // The points value is formatted into the message string resource.
        val message = getString(R.string.profile_points_plus, points)
        val spannableString = SpannableString(message)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FA8CBD")),
            0,
            message.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvMessage.text = spannableString
        
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP
            val screenHeight = resources.displayMetrics.heightPixels
            // This places the banner 40 dp below the success banner. With a 2400 px screen at
            // density 3.0, the margin is 96 + 120 = 216 px.
            topMargin = (screenHeight * 0.04).toInt() + (40 * resources.displayMetrics.density).toInt()
        }
        
        rootView.addView(toastView, layoutParams)
        
        toastView.alpha = 0f
        toastView.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        
        toastView.postDelayed({
            toastView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    (toastView.parent as? ViewGroup)?.removeView(toastView)
                }
                .start()
        }, 3000)
    }
    
    /**
     * 处理分享
     */
    private fun handleShare() {
        // The share text includes the userId only when a user with a non-blank id is present.
        // Otherwise it uses the guest text. Any exception shows a failure toast.
        try {
            val repository = UserInfoRepositorySingleton.getInstance(requireContext())
            val currentUser = repository.currentUser.value
            
            val shareTitle = getString(R.string.profile_share_title)
            
            val shareText = if (currentUser != null && !currentUser.userId.isNullOrBlank()) {
                getString(R.string.profile_share_text_logged_in, shareTitle, currentUser.userId)
            } else {
                getString(R.string.profile_share_text_guest, shareTitle)
            }
            
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
                putExtra(Intent.EXTRA_SUBJECT, shareTitle)
            }
            
            val chooserIntent = Intent.createChooser(
                shareIntent, 
                getString(R.string.profile_share_chooser)
            )
            
            // The check runs on the plain send intent, not the chooser. When no app can handle it,
            // the text is copied instead and two toasts follow, one from copyToClipboard and one
            // here.
            if (shareIntent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(chooserIntent)
            } else {
                copyToClipboard(shareText, getString(R.string.profile_share))
                FixedToast.showShort(requireContext(), getString(R.string.profile_share_copied))
            }
        } catch (e: Exception) {
            Log.e("ProfileFragment", "分享失败", e)
            FixedToast.showShort(requireContext(), getString(R.string.profile_share_failed))
        }
    }
    
    /**
     * 打开邮箱反馈
     */
    private fun openEmailFeedback() {
        try {
            // ACTION_SENDTO with a mailto URI only matches apps that handle that scheme, so plain
            // sharing targets are left out.
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:feedback@app.example")
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.profile_feedback_subject))
                putExtra(Intent.EXTRA_TEXT, getString(R.string.profile_email_body))
            }
            
            if (emailIntent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.profile_email_chooser)))
            } else {
                // The fallback copies the address, labelled with the feedback subject. The catch
                // block below uses the same fallback with a different toast.
                copyToClipboard("feedback@app.example", getString(R.string.profile_feedback_subject))
                FixedToast.showShort(requireContext(), getString(R.string.profile_email_not_found))
            }
        } catch (e: Exception) {
            Log.e("ProfileFragment", "打开邮箱失败", e)
            copyToClipboard("feedback@app.example", getString(R.string.profile_feedback_subject))
            FixedToast.showShort(requireContext(), getString(R.string.profile_email_open_failed))
        }
    }
    
    /**
     * 复制到剪贴板
     */
    private fun copyToClipboard(text: String, label: String) {
        // The label becomes the clip's description. The toast formats the copied text itself into
        // the message, so long text shows up in full.
        val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboardManager.setPrimaryClip(clip)
        FixedToast.showShort(requireContext(), getString(R.string.profile_copied, text))
    }
    
    private fun dpToPx(dp: Int): Int {
        // Truncates rather than rounds. 10 dp at density 2.625 is 26.25, which gives 26 px.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
