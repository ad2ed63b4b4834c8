/*
 * A bottom dialog with two on/off toggles, a button that launches TranslateLanSelectActivity, and
 * a two-tab selector, each reporting changes through TranslateCallback. Views and listeners are
 * wired in init. showFor then supplies the host activity, result list, language and callback and
 * shows the dialog. Before showFor runs, activity and callback are null, so the language button
 * starts nothing and no change is reported.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.galravia.videoediter.MoneyApplication
import com.galravia.videoediter.R
import com.galravia.videoediter.SunLanguage
import com.galravia.videoediter.TextSrtAn
import com.galravia.videoediter.TranslateLanSelectActivity

/**
 * The dialog always uses R.style.bottom_dialog, whatever themeResId is passed.
 */
class TranslateDialog(context: Context, themeResId: Int) : Dialog(
    context,
    R.style.bottom_dialog
) {



    private var callback: TranslateCallback? = null

    private var turnOn = false
    private var turnOriOn = false

    private var language: SunLanguage? = null

    private var activity:Activity? = null

    /**
     * Starts true, but the tab backgrounds are only set inside updateTabs, so nothing is painted
     * from this value until a tab is tapped.
     */
    private var topSelected = true


    /**
     * Replaced entirely by showFor, then sent to the language activity as the "data" extra.
     */
    private var transResults = arrayListOf<TextSrtAn>()

    private var topTextView :AppCompatTextView? = null
    private var bottomTextView: AppCompatTextView? = null

    private var langSelectView:AppCompatTextView?=null

    constructor(context: Context) : this(context, 0) {

    }

    /**
     * Runs after the property initializers declared above it, so the view fields are assigned here
     * before showFor or updateTabs can use them.
     */
    init {

        setContentView(R.layout.play_translate_dialog)

        window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        window!!.setGravity(Gravity.BOTTOM)

        topTextView = findViewById(R.id.poiTopTv)
        bottomTextView = findViewById(R.id.poiBottomTv)

        val turnView = findViewById<AppCompatImageView>(R.id.turnIv)

        val turnOriView = findViewById<AppCompatImageView>(R.id.turnOriIv)

        val transTipView = findViewById<View>(R.id.transTipTv)
        val transClView = findViewById<View>(R.id.transCl)

        // The two views switch in opposite directions: on hides transTipTv and shows transCl, and
        // off does the reverse. The callback then gets the new value.
        turnView.setOnClickListener {
            turnOn = !turnOn
            if (turnOn) {
                transTipView.visibility = View.GONE
                transClView.visibility = View.VISIBLE
                turnView.setImageResource(R.drawable.ic_off_open)
            } else {
                transTipView.visibility = View.VISIBLE
                transClView.visibility = View.GONE
                turnView.setImageResource(R.drawable.ic_offline_off)

            }

            this.callback?.onTurnChanged(turnOn)


        }

        // This toggle only swaps its icon and reports the new value; unlike turnIv, it changes no
        // other view's visibility.
        turnOriView.setOnClickListener {
            turnOriOn = !turnOriOn
            if (turnOriOn ) {
                turnOriView.setImageResource(R.drawable.ic_off_open)
            } else {
                turnOriView.setImageResource(R.drawable.ic_offline_off)

            }

            this.callback?.onOriChanged(turnOriOn)
        }

        langSelectView = findViewById(R.id.lanSelectTv)
        langSelectView?.setOnClickListener {
            val intent = Intent(context,TranslateLanSelectActivity::class.java)
            // The "lan" extra is added only when a language was supplied to showFor.
            this.language?.let {
                intent.putExtra("lan",it)
            }
            intent.putExtra("data",transResults)
            // Uses request code 100, so the result goes to the host activity's onActivityResult,
            // not to this dialog. If showFor has not run, activity is null and nothing is started.
            activity?.startActivityForResult(intent,100)
        }


        topTextView?.setOnClickListener {
            // Tapping the top tab clears topSelected, and updateTabs then paints the top tab with
            // the blue drawable. The flag is therefore true exactly when the bottom tab is the
            // blue one.
            topSelected = false
            updateTabs()
        }

        bottomTextView?.setOnClickListener {
            topSelected = true
            updateTabs()
        }



    }


    /**
     * Stores the inputs before showing. The label is overwritten only when the application's
     * targetLanguageName is non-null; otherwise it keeps its previous text.
     */
    fun showFor (activity:Activity , transResultList:ArrayList<TextSrtAn>, language:SunLanguage?,  callBack:TranslateCallback) {

        transResults = transResultList
        this.activity = activity
        this.language = language

        if (MoneyApplication.instance.targetLanguageName != null) {
            langSelectView?.text = MoneyApplication.instance.targetLanguageName
        }

        this.show()
        // Stored after show, so only taps after this call reach the new callback.
        this.callback = callBack
    }

    /**
     * Reports first, then repaints. When the flag is true, the bottom tab gets the blue drawable
     * and the top gets the dddd one; when it is false, the two are swapped.
     */
    fun updateTabs() {

        this.callback?.onTabChanged(topSelected)

        if (topSelected) {
            bottomTextView?.setBackgroundResource(R.drawable.home_bg_5_blue_corners)
            topTextView?.setBackgroundResource(R.drawable.home_bg_5_dddd_corners)
        } else {
            bottomTextView?.setBackgroundResource(R.drawable.home_bg_5_dddd_corners)
            topTextView?.setBackgroundResource(R.drawable.home_bg_5_blue_corners)
        }

    }




    /**
     * Each method receives the value after it has changed.
     */
    interface TranslateCallback {
        fun onOriChanged(turnOriOn:Boolean)
        fun onTurnChanged(turnOn:Boolean)
        fun onTabChanged(topSelected:Boolean)
    }
}
