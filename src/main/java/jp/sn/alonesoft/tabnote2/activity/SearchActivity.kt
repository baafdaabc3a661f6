/*
 * Shows the search screen: a text field in the toolbar drives filtering of a SearchFragment hosted
 * in fragment_container. The fragment is added only on a fresh start. Each edit looks the fragment
 * up again, so the link keeps working after recreation without holding a reference.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.fragment.SearchFragment

/**
 * The search screen: the word typed into editSearchWord filters the list of SearchFragment.
 */
class SearchActivity : AppCompatActivity() {

    lateinit var editSearchWord: AppCompatEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        if (savedInstanceState == null) {
            // After recreation the fragment manager restores the fragment; adding it again would
            // give a second one.
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, SearchFragment()).commit()
        }

        editSearchWord = findViewById(R.id.edit_search_word)
        editSearchWord.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The fragment is skipped without error if it is not attached yet, for example
                // before the add commit has run.
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? SearchFragment
                // Receives the field's full current text after every edit, not just the changed
                // part.
                fragment?.filterList(s.toString())
            }
        })
    }
}
