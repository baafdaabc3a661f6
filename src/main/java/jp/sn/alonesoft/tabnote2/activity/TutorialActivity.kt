package jp.sn.alonesoft.tabnote2.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import jp.sn.alonesoft.tabnote2.R

/**
 * A page that tells how the app is used, with a button that closes it.
 */
class TutorialActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.title_tutorial)

        // Close only finishes the activity; nothing is stored, so Back has the same effect.
        findViewById<AppCompatButton>(R.id.button_tutorial_close).setOnClickListener { finish() }
    }
}
