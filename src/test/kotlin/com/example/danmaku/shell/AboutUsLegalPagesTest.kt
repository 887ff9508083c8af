/*
 * Uses Robolectric to open the privacy policy and user agreement pages from About us and check
 * their titles and text. It also checks that each row's dot, and the settings dot from
 * AboutUsBadgePrefs, goes away once its page has been opened. The About us activity is built once
 * and kept. Between steps it is paused and resumed, and the dots are read again after each resume.
 */
package com.example.danmaku.shell

import android.view.View
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.PrivacyPolicyActivity
import com.example.danmaku.app.ui.login.UserAgreementActivity
import com.example.danmaku.app.ui.main.AboutUsActivity
import com.example.danmaku.app.utils.AboutUsBadgePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

/** Job 3: About us -> user agreement / privacy policy pages, and their dots. */
@RunWith(RobolectricTestRunner::class)
class AboutUsLegalPagesTest {

    @Before
    fun server() {
        BackendStub.start()
    }

    @Test
    fun legalPagesOpenWithTheirTextAndTheirDotsClearOnceSeen() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup()
        val activity = about.get()
        // Reads the visibility fresh on every call, so it shows the state at that moment; both
        // INVISIBLE and GONE count as no dot.
        fun dot(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        assertTrue(dot(R.id.iv_badge_privacy) && dot(R.id.iv_badge_user_agreement))
        assertTrue(AboutUsBadgePrefs.shouldShowSettingsDot(activity))

        activity.findViewById<View>(R.id.ll_row_privacy_policy).performClick()
        val privacyIntent = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, privacyIntent.component?.className)
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, privacyIntent).setup().get()
        assertEquals("隐私政策", privacy.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(privacy.findViewById<TextView>(R.id.tv_privacy_content).text.contains("个人信息"))
        privacy.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(privacy.isFinishing)
        // The test reads the dots only after a pause and resume; before that the views still show
        // the state they were drawn with at setup.
        about.pause().resume()
        assertFalse(dot(R.id.iv_badge_privacy))
        // The two dots are cleared one by one, so seeing the privacy page leaves the agreement dot
        // on.
        assertTrue(dot(R.id.iv_badge_user_agreement))

        activity.findViewById<View>(R.id.ll_row_user_agreement).performClick()
        val agreementIntent = shadowOf(activity).nextStartedActivity
        assertEquals(UserAgreementActivity::class.java.name, agreementIntent.component?.className)
        // The page is only set up and never closed; that alone is enough for its dot to clear on
        // the next resume.
        Robolectric.buildActivity(UserAgreementActivity::class.java, agreementIntent).setup()
        about.pause().resume()
        assertFalse(dot(R.id.iv_badge_user_agreement))
        // The settings dot goes off only once both pages have been seen.
        assertFalse(AboutUsBadgePrefs.shouldShowSettingsDot(activity))
    }
}
