/*
 * Shows the settings screen: a toolbar titled title_settings above a MyPreferenceFragment in
 * fragment_container.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.fragment.MyPreferenceFragment

/**
 * Hosts the settings screen.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar_container)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.title_settings)

        // Added only on a fresh start, because the fragment manager brings the fragment back after
        // recreation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, MyPreferenceFragment()).commit()
        }
    }
}
