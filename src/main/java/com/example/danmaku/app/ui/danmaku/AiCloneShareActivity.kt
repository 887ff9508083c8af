/*
 * Shows a clone's share card with name, share code and avatar, and offers two actions. Copy puts
 * the code on the clipboard. Send renders the card view into a bitmap, writes it as a JPEG under
 * the app cache's share folder, exposes it through a FileProvider URI and opens a system chooser
 * carrying the image plus a text line. Within sendCardToFriend the order is fixed: render first,
 * then queue the layout and scroll restore, then write the file, build the URI and start the
 * chooser.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader

import java.io.File
import java.io.FileOutputStream

/**
 * 生成分享码页
 */
class AiCloneShareActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_ai_clone_share)

        initViews()
    }

    private fun initViews() {
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        val ivAvatar = findViewById<ImageView>(R.id.iv_share_avatar)
        val tvName = findViewById<TextView>(R.id.tv_share_name)
        val tvCode = findViewById<TextView>(R.id.tv_share_code)
        val btnCopy = findViewById<LinearLayout>(R.id.btn_copy_code)
        val btnSend = findViewById<LinearLayout>(R.id.btn_send_to_friend)

        val cloneName = intent.getStringExtra("clone_name") ?: "星辰"
        // The name and code are captured once here, so the copy and send buttons always use these
        // values.
        val shareCode = intent.getStringExtra("share_code") ?: "STAR-2024-XK8P"
        val userAvatarUrl = intent.getStringExtra("user_avatar_url")

        tvName.text = cloneName
        tvCode.text = shareCode

        if (!userAvatarUrl.isNullOrBlank()) {
            ImageLoader.loadImage(
                this,
                userAvatarUrl,
                ivAvatar,
                R.drawable.tuanzi
            )
        } else {
            ivAvatar.setImageResource(R.drawable.tuanzi)
        }
        ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
        ivAvatar.clipToOutline = true

        ivBack.setOnClickListener { finish() }
        
        btnCopy.setOnClickListener {
            // 复制分享码到剪贴板
            copyToClipboard(shareCode)
            FixedToast.showShort(this, "已复制到剪贴板")
        }
        
        btnSend.setOnClickListener {
            // 发送分身卡片给好友
            sendCardToFriend(cloneName, shareCode)
        }
    }

    private fun sendCardToFriend(cloneName: String, shareCode: String) {
        // Returns silently when the layout has no share card.
        val cardView = findViewById<View>(R.id.layout_share_card) ?: return
        
        // Expects the card's parent to be the direct child of a ScrollView; if it is not, scrollY
        // is 0 and no scroll is restored.
        val parentView = cardView.parent as? View
        val scrollView = parentView?.parent as? ScrollView
        // The offset is saved before rendering because createBitmapFromView re-measures and
        // re-lays out the card in place.
        val scrollY = scrollView?.scrollY ?: 0
        
        val bitmap = createBitmapFromView(cardView)
        if (bitmap == null) {
            FixedToast.showShort(this, "生成卡片失败")
            return
        }
        
        // 截图时重新测量布局过卡片，之后恢复父布局与滚动位置
        parentView?.post {
            parentView.requestLayout()
            scrollView?.scrollTo(0, scrollY)
        }
        
        val cacheDir = File(cacheDir, "share")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // The millisecond timestamp gives each send its own file, so a URI handed to an earlier
        // share target is not overwritten.
        val file = File(cacheDir, "clone_share_${System.currentTimeMillis()}.jpg")
        // `use` closes the stream even if compress throws; 90 is the JPEG quality on a 0–100
        // scale.
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        
        // FileProvider throws IllegalArgumentException if no provider with this authority is set
        // up for a path covering the cache's share folder.
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
        
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "我的AI分身：$cloneName，分享码 $shareCode，快来体验吧～")
            // Without this read grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "发送给好友"))
    }
    
    /**
     * Width is forced to the screen width minus 96 px and height is left unspecified, so the
     * bitmap holds the card's full content height even where it is scrolled off screen; a 1080 px
     * wide screen yields a 984 px wide image.
     */
    private fun createBitmapFromView(view: View): Bitmap {
        view.measure(
            View.MeasureSpec.makeMeasureSpec((resources.displayMetrics.widthPixels - 96), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // ARGB_8888 uses 4 bytes per pixel, so a 984×1500 card takes about 5.9 MB before
        // compression.
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("share_code", text)
        clipboard.setPrimaryClip(clip)
    }
}
