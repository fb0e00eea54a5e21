/*
 * Checks the language button. Each press sets the next app locale through AppCompatDelegate.
 * Phone.followAppLocale applies that locale as Robolectric qualifiers and recreates the activity,
 * so the activity field must be replaced after every switch. From the system default, the cycle
 * goes English, Chinese, Japanese, then back to an empty tag.
 */
package com.obravik.deploymenttool

import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        Phone.prepare()
        controller = Phone.launch()
        activity = controller.get()
    }

    private fun switchLanguage() {
        Phone.press(activity, R.id.button_switch_language)
        activity = Phone.followAppLocale(controller)
    }

    private fun text(id: Int) = activity.requireViewById<Button>(id).text.toString()

    @Test
    fun languageButtonCyclesThroughTheLocales() {
        // An empty tag means no app locale is set, so the label names the system choice.
        listOf("en" to "Language: English", "zh" to "语言: 中文", "ja" to "言語: 日本語", "" to "Language: System")
            .forEach { (tag, label) ->
                switchLanguage()
                assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
                assertEquals(label, text(R.id.button_switch_language))
            }
    }

    @Test
    fun translatedStringsShowUnderTheChosenLocale() {
        // Three presses from the system default land on Japanese, so the strings must come from
        // the Japanese resources.
        repeat(3) { switchLanguage() }
        assertEquals("Gboard をダウンロードしてインストール", text(R.id.button_download_gboard))
        assertEquals("メイン画面", activity.supportActionBar!!.title.toString())
    }
}
