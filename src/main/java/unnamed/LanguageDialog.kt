/*
 * Bottom-sheet dialog that lists the languages kept on the application singleton and filters them
 * through a search box. A click stores the chosen code and name on that singleton, dismisses the
 * dialog, then calls callback. loadLanguages fills the shared list from a string resource only
 * when that list is empty, and a main-looper handler then gives it to the adapter. The text
 * watcher and the click listener share filteredLanguages, so a clicked position indexes the list
 * that is on screen.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galravia.videoediter.MoneyApplication
import com.galravia.videoediter.R
import com.galravia.videoediter.SunLanguage

import java.util.Locale

class LanguageDialog : Dialog {

    var callback: SelectionCallback? = null
    /**
     * Empty for a blank query or when nothing matches; clicks then index the full list.
     */
    private val filteredLanguages = ArrayList<SunLanguage>()
    private var emptyView: View? = null
    private var titleView: AppCompatTextView? = null
    private var userView: View? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: LanguageAdapter? = null

    private var handler: Handler? = null

    private var searchEdit: AppCompatEditText? = null

    constructor(context: Context) : this(context, 0)

    constructor(context: Context, themeResId: Int) : super(context, R.style.bottom_dialog) {
        setContentView(R.layout.tran_language_dialog)
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window!!.setGravity(Gravity.BOTTOM)
        emptyView = findViewById(R.id.setIv)
        titleView = findViewById(R.id.userTv)
        userView = findViewById(R.id.showUserTv)
        recyclerView = findViewById(R.id.recyclerView)

        val cl = findViewById<View>(R.id.rootCl)
        // The root view is 70 percent of screen height, e.g. a 2000-pixel screen gives 1400.
        cl.layoutParams.height = (ScreenUtils.getScreenHeight(context) * 0.7).toInt()

        adapter = LanguageAdapter(context)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
        recyclerView?.isNestedScrollingEnabled = false

        searchEdit = findViewById(R.id.editTv)
        // Only the search action is consumed
        searchEdit?.setOnEditorActionListener { view, i, event ->
            i == EditorInfo.IME_ACTION_SEARCH
        }
        searchEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Clears the old matches, then keeps the names that contain the trimmed query,
            // compared in lower case under the default locale; e.g. ' EN ' becomes 'en' and
            // matches 'English' and 'French'.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filteredLanguages.clear()
                // A blank query shows the full list.
                if ("${searchEdit?.text}".trim().length == 0) {
                    adapter?.setData(MoneyApplication.getInstance().languages)
                    return
                }
                for (item in MoneyApplication.getInstance().languages) {
                    if (item.name.lowercase(Locale.getDefault())
                            .contains("${searchEdit?.text}".trim().lowercase(Locale.getDefault()))
                    ) {
                        filteredLanguages.add(item)
                    }
                }
                adapter?.setData(filteredLanguages)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Any message makes the handler show the shared list. It is created before loadLanguages
        // runs because the handler would otherwise still be null there, and the posted message
        // would be skipped.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                adapter?.setData(MoneyApplication.getInstance().languages)
            }
        }

        loadLanguages()
        adapter?.setOnItemClickListener(object : LanguageAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, pos: Int) {
                if (filteredLanguages.size != 0) {
                    MoneyApplication.getInstance().targetLanguageCode = filteredLanguages[pos].code
                    MoneyApplication.getInstance().targetLanguageName = filteredLanguages[pos].name
                } else {
                    MoneyApplication.getInstance().targetLanguageCode =
                        MoneyApplication.getInstance().languages[pos].code
                    MoneyApplication.getInstance().targetLanguageName =
                        MoneyApplication.getInstance().languages[pos].name
                }
                // Dismissal comes before the callback, so the callback reads the newly stored code
                // and name.
                dismiss()
                callback?.onSelected()
            }

        })
    }

    /**
     * Parses only while the shared list is empty; later dialogs reuse the stored result.
     */
    private fun loadLanguages() {
        if (MoneyApplication.getInstance().languages.size == 0) {
            // Entries look like "Language{code=..., name=...}"
            val str = context.resources.getString(R.string.trans_code)
            // The blank piece before the first marker is skipped below.
            val list = str.split("Language")
            val languageList: MutableList<SunLanguage> = ArrayList()
            for (item in list) {
                if (!item.isBlank()) {
                    // For a piece '{code=en, name=English}', code is the text after 'code=' up to
                    // the first comma, and name is the text after 'name=' up to the first '}'; a
                    // piece missing either makes substring throw.
                    val languageCode =
                        item.substring(item.indexOf("code=") + 5, item.indexOf(","))
                    val languageName =
                        item.substring(item.indexOf("name=") + 5, item.indexOf("}"))
                    languageList.add(SunLanguage(languageCode, languageName))
                }
            }
            MoneyApplication.getInstance().languages = languageList
            // The adapter is filled on a later main-looper turn, not during this call.
            handler?.sendEmptyMessage(1)
        } else {
            adapter?.setData(MoneyApplication.getInstance().languages)
        }
    }

    interface SelectionCallback {
        fun onSelected()
    }
}
