/*
 * Shows one game's page (background, icon, name and a "future support" notice) from the fragment
 * arguments, and launches that game when its icon is tapped. On a tap, launchTargetApp asks
 * ForegroundAppMonitor for packages matching a prefix, keeps those with a launch intent,
 * broadcasts the game name and then starts the first match. The view binding exists only between
 * onCreateView and onDestroyView. The argument fields are filled in onViewCreated before any click
 * can read them.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.example.danmaku.R
import com.example.danmaku.app.utils.ForegroundAppMonitor
import com.example.danmaku.app.utils.PermissionUtils
import com.example.danmaku.databinding.FragmentSlidingBinding
import kotlin.jvm.JvmStatic

class SlidingFragment : Fragment(R.layout.fragment_sliding) {

    private var gameName = ""

    private var _binding: FragmentSlidingBinding? = null

    /**
     * Throws if used before onCreateView or after onDestroyView, so touch it only while the view
     * exists.
     */
    private val binding get() = _binding!!
    private var appPackage: String = ""
    private var supportStatus: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentSlidingBinding.inflate(inflater, container, false)
        return binding.root

    }

    private var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null
    private var screenCapturePermissionLauncher: ActivityResultLauncher<Intent>? = null
    private var mediaProjection: MediaProjection? = null

    /**
     * Proceeds only when both the overlay permission is granted and a MediaProjection has been
     * stored; otherwise nothing happens.
     */
    private fun checkPermissionAndProceed(resultData: Intent?) {
        if (PermissionUtils.hasOverlayPermission(requireContext()) && mediaProjection != null) {
            startService(resultData)
        }
    }

    private fun startService(resultData: Intent?) {
    }

    private var iconResId: Int = 0
    private var bgResId: Int = 0
    private var appNameResId: Int = 0
    private var appPackageResId: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getInt and getBoolean return 0 and false for absent keys, so a fragment built
        // without these keys shows default values.
        arguments?.let {
            iconResId = it.getInt("iconResId")
            bgResId = it.getInt("bgResId")
            appNameResId = it.getInt("appNameResId")
            appPackageResId = it.getInt("appPackageResId")
            appPackage = "${it.getString("appPackage")}"
            supportStatus = it.getBoolean("supportStatus")
        }



        Log.d("LaunchGameDebug","SlidingFragment onViewCreated: iconResId: $iconResId, bgResId: $bgResId, appNameResId: $appNameResId, appPackage: $appPackage, supportStatus: $supportStatus")

        val ivAppBackground = binding.ivAppBackground
        val ivAppIcon = binding.ivAppIcon
        val tvAppName = binding.tvAppName
        val tvFutureSupport = binding.tvFutureSupport

        // A resource id of 0 means no name was supplied, so the layout's own text is left in
        // place.
        if (appNameResId != 0) tvAppName.setText(appNameResId)
        ivAppBackground.setImageResource(bgResId)
        ivAppIcon.setImageResource(iconResId)
        ivAppIcon.setOnClickListener {

            // 添加逻辑，点击游戏图标后，启动对应的游戏 APP
            launchTargetApp(appPackage,appPackageResId)
        }

        // INVISIBLE rather than GONE keeps the notice's space, so the layout does not shift
        // between supported and unsupported games.
        tvFutureSupport.visibility = if (!supportStatus) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Any exception in lookup, name resolution or launch lands in the catch block, and the user
     * gets only a generic failure toast.
     */
    private fun launchTargetApp(prefix: String, appPackageResId: Int) {
        Log.d("LaunchGameDebug", "Launching app with prefix: $prefix, appPackageResId: $appPackageResId")
        try {
            val packageManager = requireActivity().packageManager

            // 查询匹配前缀且可启动的应用
            val matchedPackages = ForegroundAppMonitor.packagesMatchingPrefix(prefix).filter {
                packageManager.getLaunchIntentForPackage(it) != null
            }

            Log.d("LaunchGameDebug", "匹配到的应用数量: ${matchedPackages.size}")
            matchedPackages.forEachIndexed { index, pkg ->
                Log.d("LaunchGameDebug", "匹配结果 $index: $pkg")
            }

            if (matchedPackages.isNotEmpty()) {
                // When several packages match, only the first in the order returned by
                // packagesMatchingPrefix is launched.
                val targetPackage = matchedPackages.first()
                Log.d("LaunchGameDebug", "准备启动应用: $targetPackage")

                // 获取启动意图并启动应用
                val intent = packageManager.getLaunchIntentForPackage(targetPackage)
                if (intent != null) {
                    // 获取游戏名称并发送给服务
                    val gameName = getString(appPackageResId)
                    Log.d("LaunchGameDebug", "发送游戏名称到服务: $gameName (来自资源ID: $appPackageResId)")
                    // The name is broadcast before startActivity, so it is sent even if the launch
                    // then fails.
                    sendGameName2Service(gameName)

                    // Starts the game in its own task instead of stacking it onto this app's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    Toast.makeText(requireContext(), "已启动 $targetPackage", Toast.LENGTH_SHORT).show()
                } else {
                    Log.e("LaunchGameDebug", "无法获取启动Intent: $targetPackage")
                    Toast.makeText(requireContext(), "未找到可启动的应用", Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.e("LaunchGameDebug", "未找到匹配的应用，目标prefix: $prefix")
                Toast.makeText(requireContext(), "未找到匹配的应用，请确认已安装对应游戏", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("LaunchGameDebug", "启动应用失败", e)
            e.printStackTrace()
            Toast.makeText(requireContext(), "启动失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Keeps the last sent name in the gameName field and sends it as an implicit broadcast. Only
     * receivers registered for ACTION_UPDATE_GAME get it.
     */
    private fun sendGameName2Service(mGameName: String) {
        this.gameName = mGameName
        Log.d("GameNameDebug", "SlidingFragment sending game name: $mGameName")
        val intent = Intent(ACTION_UPDATE_GAME)
        intent.putExtra(EXTRA_GAME_NAME, gameName)
        requireContext().sendBroadcast(intent)
    }

    /**
     * Of the known game packages, lists the launchable ones in a single long toast, one package
     * per line.
     */
    private fun showInstalledPackages() {
        try {
            val packageManager = requireActivity().packageManager
            
            val knownGamePackages = ForegroundAppMonitor.knownGamePackageNames

            val installedPackages = knownGamePackages.filter {
                packageManager.getLaunchIntentForPackage(it) != null
            }

            if (installedPackages.isNotEmpty()) {
                val packagesText = "找到的游戏相关应用:\n" + installedPackages.joinToString("\n")
                Toast.makeText(requireContext(), packagesText, Toast.LENGTH_LONG).show()
                Log.d("LaunchGameDebug", "游戏相关应用包名: $installedPackages")
            } else {
                Toast.makeText(requireContext(), "未找到任何游戏相关应用", Toast.LENGTH_SHORT).show()
                Log.d("LaunchGameDebug", "未找到任何游戏相关应用")
            }
        } catch (e: Exception) {
            Log.e("LaunchGameDebug", "获取应用包名失败", e)
            Toast.makeText(requireContext(), "获取应用信息失败", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(position: Int) = SlidingFragment().apply {
            arguments = Bundle().apply {
                putInt("position", position)
            }
        }

        /**
         * Receivers must register for this exact action string to get the game name broadcast.
         */
        const val ACTION_UPDATE_GAME = "com.example.danmaku"

        const val EXTRA_GAME_NAME = "extra_game_name"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding destroyed views while it sits on
        // the back stack.
        _binding = null
    }


}
