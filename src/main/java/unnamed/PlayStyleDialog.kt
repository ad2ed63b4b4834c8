/*
 * A bottom dialog for picking text styling: background, font, outline and shadow colors through a
 * ColorPickerDialog, plus an italic toggle. Each color row opens its own picker. On confirm, the
 * row's swatch gets a fresh drawable from createBackground, its label shows the hex code, and the
 * callback receives that hex code plus a blue-green-red string from toHexColor. The background,
 * outline and shadow rows also have clear buttons that restore the default drawable and report
 * empty strings. Events reach the caller only after setCallback, because every listener reads the
 * nullable callback at tap time.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.galravia.videoediter.R
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

class PlayStyleDialog : Dialog {

    /**
     * Read through ?. in every listener, so changes made before setCallback are not reported to
     * anyone.
     */
    private var callback: StyleCallback? = null

    /**
     * Starts false and keeps its value across repeated show calls on the same instance.
     */
    private var italic = false

    /**
     * Passes 0 for themeResId, but the two-argument constructor always uses R.style.bottom_dialog
     * whatever value it receives.
     */
    constructor(context: Context) : this(context, 0) {

    }

    /**
     * All views and listeners are wired once here, so each listener keeps its own row's view for
     * the dialog's whole life.
     */
    constructor(context: Context, themeResId: Int) : super(
        context,
        R.style.bottom_dialog
    ) {

        // The content must be set first, because the findViewById lookups below search this
        // layout.
        setContentView(R.layout.play_style_dialog)

        // Full width, content height and bottom gravity together turn the dialog into a strip
        // along the bottom edge of the screen.
        window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        window!!.setGravity(Gravity.BOTTOM)

        val valueColorView = findViewById<AppCompatTextView>(R.id.valueColorTv)
        valueColorView.setOnClickListener {

            // A new picker is built on every tap. The positive listener updates the row and
            // reports the color, the negative one only dismisses, and brightness can be adjusted
            // while alpha cannot.
            ColorPickerDialog.Builder(context)
                .setTitle(context.getString(R.string.text_color_bg))
                .setPositiveButton(
                    context.getString(R.string.game_ok),
                    ColorEnvelopeListener { envelope, fromUser ->

                        valueColorView.background = createBackground(context, envelope.getColor())

                        // The label shows a "#" prefix, but the callback receives the hex code
                        // without it.
                        valueColorView.setText("#" + envelope.getHexCode())

                        // getArgb is indexed as [alpha, red, green, blue], so indices 3, 2 and 1
                        // feed toHexColor in blue-green-red order. For example, red 0x12, green
                        // 0x34 and blue 0x56 give "563412".
                        callback?.onBackgroundChanged(envelope.getHexCode().toString(), toHexColor(envelope.getArgb()[3], envelope.getArgb()[2], envelope.getArgb()[1]))

                    }
                )
                .setNegativeButton(
                    context.getString(R.string.game_cancle),
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
                )
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12)
                .show()
        }


        // The font, outline and shadow rows repeat the background row's picker setup; only the
        // title, the target view and the callback method differ.
        val fontValueColorView = findViewById<AppCompatTextView>(R.id.fontValueColorTv)
        fontValueColorView.setOnClickListener {

            ColorPickerDialog.Builder(context)
                .setTitle(context.getString(R.string.text_color_font))
                .setPositiveButton(
                    context.getString(R.string.game_ok),
                    ColorEnvelopeListener { envelope, fromUser ->

                        fontValueColorView.background =
                            createBackground(context, envelope.getColor())
                        fontValueColorView.setText("#" + envelope.getHexCode())

                        callback?.onFontChanged(envelope.getHexCode().toString(), toHexColor(envelope.getArgb()[3], envelope.getArgb()[2], envelope.getArgb()[1]))

                    }
                )
                .setNegativeButton(
                    context.getString(R.string.game_cancle),
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
                )
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12)
                .show()

        }


        val outLineColorView = findViewById<AppCompatTextView>(R.id.outLineColorTv)
        outLineColorView.setOnClickListener {

            ColorPickerDialog.Builder(context)
                .setTitle(context.getString(R.string.text_outline))
                .setPositiveButton(
                    context.getString(R.string.game_ok),
                    ColorEnvelopeListener { envelope, fromUser ->
                        outLineColorView.background =
                            createBackground(context, envelope.getColor())
                        outLineColorView.setText("#" + envelope.getHexCode())
                        callback?.onOutlineChanged(envelope.getHexCode().toString(), toHexColor(envelope.getArgb()[3], envelope.getArgb()[2], envelope.getArgb()[1]))

                    }
                )
                .setNegativeButton(
                    context.getString(R.string.game_cancle),
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
                )
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12)
                .show()


        }


        val shadowColorView = findViewById<AppCompatTextView>(R.id.shadowColorTv)
        shadowColorView.setOnClickListener {

            ColorPickerDialog.Builder(context)
                .setTitle(context.getString(R.string.text_shadow))
                .setPositiveButton(
                    context.getString(R.string.game_ok),
                    ColorEnvelopeListener { envelope, fromUser ->
                        shadowColorView.background = createBackground(context, envelope.getColor())
                        shadowColorView.setText("#" + envelope.getHexCode())
                        callback?.onShadowChanged(envelope.getHexCode().toString(), toHexColor(envelope.getArgb()[3], envelope.getArgb()[2], envelope.getArgb()[1]))

                    }
                )
                .setNegativeButton(
                    context.getString(R.string.game_cancle),
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
                )
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12)
                .show()

        }

        // Clearing restores the default rounded drawable and empties the label, then reports empty
        // strings for both callback arguments.
        val bgClearView = findViewById<AppCompatImageView>(R.id.bgClear)
        bgClearView.setOnClickListener {

            valueColorView.setBackgroundResource(R.drawable.font_bg_8_corners)
            valueColorView.setText("")
            callback?.onBackgroundChanged("","")


        }


        val outlineClearView = findViewById<AppCompatImageView>(R.id.outLineClear)
        outlineClearView.setOnClickListener {

            outLineColorView.setBackgroundResource(R.drawable.font_bg_8_corners)
            outLineColorView.setText("")
            callback?.onOutlineChanged("","")



        }

        val shadowClearView = findViewById<AppCompatImageView>(R.id.shadowClear)
        shadowClearView.setOnClickListener {

            shadowColorView.setBackgroundResource(R.drawable.font_bg_8_corners)
            shadowColorView.setText("")
            callback?.onShadowChanged("","")


        }

        val italicImageView = findViewById<AppCompatImageView>(R.id.checkIta)
        italicImageView.setOnClickListener {

            // Each tap flips the flag, then the icon and the callback both follow the new value,
            // so true means italic is now on.
            italic = !italic
            if (italic) italicImageView.setImageResource(R.drawable.check_select)
            else italicImageView.setImageResource(R.drawable.check_un)

            callback?.onItalicChanged(italic)


        }

    }

    /**
     * Builds a new drawable on each call so rows never share one. It has the chosen fill, an 8px
     * corner radius and a 1px stroke in main_black_20, with both sizes in pixels, not dp.
     */
    fun createBackground(context: Context, color: Int): GradientDrawable {
        val bg = GradientDrawable()
        bg.cornerRadius = 8f
        bg.setColor(color)
        bg.setStroke(1, context.getColor(R.color.main_black_20))
        return bg
    }

    // Six upper-case hex digits, two per argument, in argument order.
    fun toHexColor(blue:Int,green:Int,red:Int):String{
        // Components from getArgb lie in 0–255, so each one prints as exactly two digits (5
        // becomes "05") and the result is always six characters.
        return String.format("%02X%02X%02X", blue, green, red)
    }


    /**
     * Shows the dialog, then stores the callback. Calling this again replaces the callback and
     * calls show again.
     */
    fun setCallback(callBack:StyleCallback) {
        this.show()
        this.callback = callBack
    }



    /**
     * The color argument is the hex code without "#", and colorBgr comes from toHexColor. Both
     * are empty after a clear.
     */
    interface StyleCallback {
        fun onBackgroundChanged(color:String,colorBgr:String)
        fun onOutlineChanged(color:String,colorBgr:String)
        fun onFontChanged(color: String,colorBgr:String)
        fun onShadowChanged(color: String,colorBgr:String)
        fun onItalicChanged(italic:Boolean)
    }
}
