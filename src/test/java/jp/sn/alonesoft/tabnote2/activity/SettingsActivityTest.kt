/*
 * Changes settings through the preference fragment in SettingsActivity and checks that they reach
 * screens started afterwards: MainActivity's layout and pager, the editor's text size, closing a
 * tab, the tutorial and outside links. Preferences are found by keys read from string resources
 * and clicked with performClick. List preferences are answered by tapping an entry in the dialog
 * they open. The main looper is idled after each click so that dialogs and follow-up work run. In
 * one test MainActivity is kept through its controller and cycled through stop and restart so that
 * it picks up the new values.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import jp.sn.alonesoft.tabnote2.AppTestBase
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.fragment.MyPreferenceFragment
import jp.sn.alonesoft.tabnote2.myview.MyRichView
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

/** The settings screen, reached from the explorer's menu, and the first-launch tutorial. */
class SettingsActivityTest : AppTestBase() {

    @Test
    fun tabPositionChosenInSettingsRebuildsTheMainScreen() {
        // One open note gives the main screen a tab and a title to check.
        SQLUtil.openNotes(context, arrayListOf(createFile(1, "Memo")))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(tabBarAbovePager(main.get()))
        main.get().findViewById<View>(R.id.button_explorer).performClick()
        // The explorer is built from the intent that the main screen started.
        val explorer = Robolectric.buildActivity(ExplorerActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        // Stopping the main screen, as happens behind the explorer, lets restart and resume later
        // replay the return to it.
        main.pause().stop()
        shadowOf(explorer).clickMenuItem(R.id.menu_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(explorer).nextStartedActivity).setup().get()

        // The entry is chosen by its shown label, not by its stored value.
        choose(settings, R.string.common_key_tab_position, "Bottom")
        main.restart().resume()
        ShadowLooper.idleMainLooper()
        assertFalse(tabBarAbovePager(main.get()))
        // The title reads position/count then the name: "1/1" for the only open note.
        assertEquals("1/1 Memo", main.get().findViewById<TextView>(R.id.text_title).text.toString())

        choose(settings, R.string.common_key_tab_position, "Top")
        // The main screen is resumed at this point, so it goes through a full pause, stop, restart
        // and resume.
        main.pause().stop().restart().resume()
        ShadowLooper.idleMainLooper()
        assertTrue(tabBarAbovePager(main.get()))
    }

    @Test
    fun swipeSensitivityReachesTheMainPagerAndTextSizeTheEditor() {
        val memo = createFile(1, "Memo")
        SQLUtil.openNotes(context, arrayListOf(memo))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val swipe = prefs(settings).findPreference<SeekBarPreference>(context.getString(R.string.common_preference_key_title_swipe_sensitive))!!
        // callChangeListener only asks the listener whether to accept 2; the value is stored by
        // the next line.
        assertTrue(swipe.callChangeListener(2))
        swipe.value = 2
        choose(settings, R.string.common_preference_key_editor_text_size, "Large")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The touch slop is read by reflection from the RecyclerView inside each ViewPager2.
        val slop = RecyclerView::class.java.getDeclaredField("mTouchSlop").apply { isAccessible = true }
        // A fresh pager gives the default slop for comparison.
        val plain = ViewPager2(main).getChildAt(0)                       // a pager's own slop
        // With sensitivity 2, the editor pager's slop is expected to be seven times the default.
        assertEquals(slop.getInt(plain) * 7, slop.getInt(main.findViewById<ViewPager2>(R.id.editor_pager).getChildAt(0)))

        val editor = Robolectric.buildActivity(EditNoteActivity::class.java, Intent().putExtra("BUNDLE_FILE_ID", memo._id)).setup().get()
        // "Large" is expected to be 22sp, converted to pixels with the display metrics; the
        // tolerance is 0.01.
        val large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, context.resources.displayMetrics)
        assertEquals(large, editor.findViewById<MyRichView>(R.id.rich_view).content.textSize, 0.01f)
    }

    @Test
    fun confirmationsTurnedOffCloseTheTabAtOnce() {
        val memo = createFile(1, "Memo")
        val todo = createFile(2, "Todo")
        SQLUtil.openNotes(context, arrayListOf(memo, todo))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Each click toggles its preference, turning both confirmations off.
        click(settings, R.string.common_preference_key_show_close_conf_dialog)
        click(settings, R.string.common_preference_key_show_delete_item_conf_dialog)
        assertFalse(SPUtil.isShowDeleteItemDialog(context))   // its use: SearchActivityTest

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the close confirmation off, the close button shuts the current tab at once.
        main.findViewById<View>(R.id.button_close).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf(todo._id), SQLUtil.getTabFileData(context).map { it._id })
        assertEquals("1/1 Todo", main.findViewById<TextView>(R.id.text_title).text.toString())
    }

    @Test
    fun tutorialOpensFromSettingsAndItsButtonClosesIt() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(settings, R.string.common_preference_key_tutorial)
        // The tutorial is started as an activity, not shown as a dialog.
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, started.component!!.className)
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, started).setup().get()
        tutorial.findViewById<View>(R.id.button_tutorial_close).performClick()
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun licenceLinksAndVersion() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(settings, R.string.common_preference_key_license)
        val licence = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(licence.isShowing)
        // The licence dialog loads a bundled asset page into its WebView.
        assertEquals("file:///android_asset/license.html", shadowOf(licence.findViewById<WebView>(R.id.license_web)!!).lastLoadedUrl)

        val links = mapOf(
            R.string.common_preference_key_rate to "market://details?id=jp.sn.alonesoft.tabnote2",
            R.string.common_preference_key_recommended_apps to "http://play.google.com/store/apps/dev?id=0000000000000000000",
            R.string.common_preference_key_privacy_policy to "https://policy-site.example/appdev/privacypolicy")
        // Each preference is expected to start ACTION_VIEW with its own address.
        for ((key, url) in links) {
            click(settings, key)
            val view = shadowOf(settings).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, view.action to view.dataString)
        }
        // The default locale is saved and restored in finally so later tests keep it.
        val locale = Locale.getDefault()
        try {
            // Under a Japanese locale the policy address gets a -ja suffix.
            Locale.setDefault(Locale.JAPAN)
            click(settings, R.string.common_preference_key_privacy_policy)
            assertEquals("https://policy-site.example/appdev/privacypolicy-ja", shadowOf(settings).nextStartedActivity.dataString)
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals("1.0", prefs(settings).findPreference<Preference>(context.getString(R.string.common_preference_key_app_version))!!.summary)

        // With checkActivities on, Robolectric throws when no activity resolves an intent; the
        // rate click must not bring the screen down.
        shadowOf(context).checkActivities(true)                // no app opens the store link
        click(settings, R.string.common_preference_key_rate)
        assertFalse(settings.isFinishing)
    }

    private fun prefs(settings: SettingsActivity) =
        settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as MyPreferenceFragment

    private fun click(settings: SettingsActivity, key: Int) {
        // A key missing from the preference screen makes !! throw.
        prefs(settings).findPreference<Preference>(context.getString(key))!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Opens the ListPreference's dialog and taps the entry [entry]. */
    private fun choose(settings: SettingsActivity, key: Int, entry: String) {
        click(settings, key)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // indexOf returns -1 if the label is not among the entries.
        val pos = prefs(settings).findPreference<ListPreference>(context.getString(key))!!.entries.indexOf(entry)
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        ShadowLooper.idleMainLooper()
    }

    private fun tabBarAbovePager(main: MainActivity): Boolean {
        val tabs = main.findViewById<View>(R.id.tab_recycler_view)
        val root = tabs.parent as ViewGroup
        // The pager's container must be a sibling of the tab bar, or the index below would not be
        // comparable.
        val pager = root.indexOfChild(main.findViewById<View>(R.id.editor_pager).parent as View)
        assertTrue(pager >= 0)
        // True when the tab bar comes before the pager in their shared parent.
        return root.indexOfChild(tabs) < pager
    }
}
