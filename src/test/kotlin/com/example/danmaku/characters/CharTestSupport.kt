/*
 * Shared helpers for the character tests: idling the main looper, hosting a fragment in a bare
 * AppCompatActivity, reading the text of the last custom toast, and forcing a RecyclerView layout
 * so rows exist. row and names rely on that forced layout; names calls row once per adapter item.
 */
package com.example.danmaku.characters

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 角色相关测试的公共步骤 */
object CharTestSupport {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * commitNow attaches the fragment synchronously and idle runs the posted work; the same
     * instance is returned.
     */
    fun <F : Fragment> host(fragment: F): F {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    /**
     * Null when no toast has been shown, or when the toast view has no toast_text child.
     */
    fun lastToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    fun row(rv: RecyclerView, pos: Int): View {
        // Exact 1080×20000 specs make the list bind rows within that height. A position outside
        // the laid-out area has no holder, and the !! throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Lays the list out again for each row, and reads the text of every item in adapter order.
     */
    fun names(rv: RecyclerView): List<String> =
        (0 until rv.adapter!!.itemCount).map { row(rv, it).findViewById<TextView>(R.id.tv_name).text.toString() }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
