package com.example.danmaku

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildResourcesTest {
    @Test
    fun appResourcesComeFromAapt() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("弹幕", context.getString(R.string.app_name))
    }
}
