package jp.sn.alonesoft.tabnote2

import android.app.Application
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.DBInstance
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Base of the Robolectric tests: each test starts on a fresh database (DBInstance keeps its
 * connection in a static field, so it is released after every test) and past the first launch.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    /**
     * A getter rather than a stored value, so every use returns the Application of the test that
     * is running.
     */
    protected val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun skipTutorial() {
        // Marks the first launch as done, so no test starts the tutorial unless it sets the flag
        // back to true itself.
        SPUtil.setInitLaunchv1_0(context, false)
    }

    @After
    fun releaseDb() {
        DBInstance.release()
    }

    /** Stores a folder (0), note (1) or checklist (2) the way the explorer creates one. */
    protected fun createFile(kind: Int, name: String, oyaId: Int = -1, color: Int = 0xff336699.toInt(), time: Long = System.currentTimeMillis()): FileData =
        SQLUtil.createFileData(context, FileData(0, oyaId, kind, name, time, time, color, 0, "", 0, 0))
}
