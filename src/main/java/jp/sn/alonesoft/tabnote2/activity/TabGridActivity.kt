/*
 * Shows the open tabs in a TabGridFragment under a toolbar titled title_tab_grid, using the shared
 * toolbar container layout.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.fragment.TabGridFragment

/**
 * Hosts the grid of open tabs.
 */
class TabGridActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar_container)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.title_tab_grid)

        // Only when there is no saved state; after recreation the restored fragment is reused, so
        // no second one is stacked.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, TabGridFragment()).commit()
        }
    }
}
