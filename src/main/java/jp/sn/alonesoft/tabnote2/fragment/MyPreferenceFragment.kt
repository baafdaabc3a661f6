/*
 * Builds the settings screen from the preference XML resource, then attaches behavior to
 * individual entries found by their key string resources. Entries missing from the XML come back
 * null and are skipped. Changing the tab-position list sets a recreate flag through SPUtil. Clicks
 * on the other entries open the store page, the developer page, a license dialog, the tutorial
 * activity or a locale-chosen privacy policy page. The version entry's summary is filled from the
 * installed package info.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference

import java.util.Locale

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.activity.TutorialActivity
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.util.SPUtil

/**
 * 設定画面
 */
class MyPreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference, rootKey)

        // When the fragment has no context, the preferences are still shown from the XML, but no
        // listeners are attached and no version summary is set.
        if (context == null) return

        // スワイプの感度
        val seekbarSwipe = findPreference<SeekBarPreference>(getString(R.string.common_preference_key_title_swipe_sensitive))
        // The minimum is set in code after the XML is loaded, so it replaces any minimum given in
        // the XML each time the screen is built.
        if (seekbarSwipe != null) {
            // 下限を１にする
            seekbarSwipe.min = 1
        }

        // メモの位置
        val listTabPosition = findPreference<ListPreference>(getString(R.string.common_key_tab_position))
        if (listTabPosition != null) {
            // 再表示対象にする
            listTabPosition.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, o: Any): Boolean {
                    // Returning true lets the ListPreference save the newly chosen value. The flag
                    // is set on every accepted change.
                    SPUtil.setRecreate(context!!, true)
                    return true
                }
            }
        }

        // レビューの依頼
        val prefRate = findPreference<Preference>(getString(R.string.common_preference_key_rate))
        // Returning true from each click listener marks the click as handled.
        prefRate?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                showGooglePlay()
                return true
            }
        }

        // 他アプリのお勧め
        val prefRecommend: Preference? = findPreference(getString(R.string.common_preference_key_recommended_apps))
        prefRecommend?.onPreferenceClickListener = Preference.OnPreferenceClickListener { showRecommended(); true }

        // ライセンス
        val prefLicense: Preference? = findPreference(getString(R.string.common_preference_key_license))
        prefLicense?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            showLicense()
            true
        }

        // チュートリアルの表示
        val prefTutorial: Preference? = findPreference(getString(R.string.common_preference_key_tutorial))
        prefTutorial?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            showTutorial()
            true
        }

        // プライバシーポリシー
        val prefPrivacyPolicy: Preference? = findPreference(getString(R.string.common_preference_key_privacy_policy))
        prefPrivacyPolicy?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            showPrivacyPolicy()
            true
        }

        // バージョン表示に現在のバージョンを表示する
        val prefVersion: Preference? = findPreference(getString(R.string.common_preference_key_app_version))
        val packageManager = activity?.packageManager
        var version = ""
        try {
            // If the lookup throws NameNotFoundException, version keeps its initial empty value,
            // so the summary is blank.
            version = packageManager?.getPackageInfo(activity?.packageName, 0)!!.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        prefVersion?.summary = version
    }

    // Google Playのアプリ情報を表示する
    private fun showGooglePlay() {
        // The market scheme opens this app's store page; with no app on the device that handles
        // it, nothing opens.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MyConst.APP_URL))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun showLicense() {
        val builder = AlertDialog.Builder(activity!!)
        val layoutInflater = activity?.layoutInflater
        // The layout is inflated with a null parent because the dialog supplies the container. The
        // cast requires the layout's root to be a LinearLayout.
        val license = layoutInflater?.inflate(R.layout.dialog_license, null) as LinearLayout
        builder.setView(license)

        // WebViewにライセンスを読み込む
        val webView: WebView = license.findViewById(R.id.license_web)
        // The license page is a bundled asset, loaded into the dialog's WebView before the dialog
        // is shown.
        webView.loadUrl("file:///android_asset/license.html")

        // ダイアログを閉じるボタン
        builder.setPositiveButton(getString(R.string.dialog_button_close), null)
        builder.show()
    }

    // チュートリアルのアクティビティを起動する
    private fun showTutorial() {
        val intent = Intent(context, TutorialActivity::class.java)
        startActivity(intent)
    }

    // 自分が作った他のアプリをお勧めする
    private fun showRecommended() {
        val recommendedURL = MyConst.DEVELOPER_PAGE     // 開発者ページのURL
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(recommendedURL))
        startActivity(intent)
    }

    // プライバシーポリシーを表示する
    private fun showPrivacyPolicy() {
        // URL設定
        val privacyPolicyURLJa = "https://policy-site.example/appdev/privacypolicy-ja"
        val privacyPolicyURLEN = "https://policy-site.example/appdev/privacypolicy"

        // 現在のロケールを取得
        val locale = Locale.getDefault()
        val language = locale.language

        val intent = Intent(Intent.ACTION_VIEW)
        // Only the language part of the default locale is compared. For example, ja_JP gives "ja"
        // and selects the Japanese page, while en_US, fr_FR or any other language selects the
        // English page.
        if ("ja" == language) {
            intent.data = Uri.parse(privacyPolicyURLJa)
        } else {
            intent.data = Uri.parse(privacyPolicyURLEN)
        }
        startActivity(intent)
    }
}
