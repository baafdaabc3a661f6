/*
 * Builds the checklist editor screen by placing one EditCheckListFragment in the shared container
 * layout and handing it the file id from the launching intent.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.fragment.EditCheckListFragment

/**
 * Hosts the checklist editor for the file given by the intent's BUNDLE_FILE_ID.
 */
class EditCheckListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // Only on a fresh start. After recreation the fragment manager restores the fragment with
        // its arguments, and adding another would stack a second editor.
        if (savedInstanceState == null) {
            val fragment = EditCheckListFragment()
            fragment.arguments = Bundle().apply { putInt(MyConst.BUNDLE_FILE_ID, intent.getIntExtra(MyConst.BUNDLE_FILE_ID, MySOH.INVALID_FILE_ID)) }
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }
    }
}
