/*
 * Builds the settings screen once and keeps the inflated view; later onCreateView calls detach
 * that cached view from its old parent and return it unchanged. The controls read and write
 * settings directly on the MoneyApplication singleton: two colour pickers set the text colour and
 * its background, a seek bar sets the text size, a checkbox switches the background, a numeric
 * dialog sets timeValue, and an icon flips offlineMode. The preview text view colorShowTv follows
 * each edit live, and applyTextStyle redraws it from the stored values. Other rows open email,
 * store pages, sharing, the subscription screen and the video list.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.galravia.videoediter.ColorPickerView;
import com.galravia.videoediter.MoneyApplication;
import com.galravia.videoediter.MoneyMainActivity;
import com.galravia.videoediter.MyVideoListActivity;
import com.galravia.videoediter.R;
import com.galravia.videoediter.SubActivity;

//设置
public class SettingsFragment extends Fragment {
    /**
     * Cached inflated layout. Once it is non-null, every view lookup and listener is already in
     * place, so onCreateView skips the whole setup branch.
     */
    public View rootView;
    public AppCompatEditText timeEditText;
    /**
     * 13dp converted to pixels and subtracted from the size label's computed left margin.
     */
    public int baseTextSize = AppUtils.dpToPx(13);
    /**
     * Filled in by a posted runnable after layout.
     */
    public int seekBarWidth = 0;
    public String bannerTag = "Banner_Android";
    /**
     * Held as a field so the background picker's listener can read its checked state through
     * getCheckBox.
     */
    public AppCompatCheckBox checkBox;
    public FrameLayout adContainer;

    /**
     * Held as a field so the offline toggle listener can swap its icon through getOffImage.
     */
    public ImageView offImage;

    /**
     * Applies the saved text colour and sp size. The saved background is applied only while
     * showTextBg is true, otherwise it is transparent.
     */
    public final void applyTextStyle(AppCompatTextView tv) {
        // Reads the same singleton fields that the picker, seek bar and checkbox listeners write,
        // so calling this reproduces the user's last choices.
        tv.setTextColor(MoneyApplication.getInstance().textColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MoneyApplication.getInstance().textSize);
        if (MoneyApplication.getInstance().showTextBg)
            tv.setBackgroundColor(MoneyApplication.getInstance().textBgColor);
        else
            tv.setBackgroundColor(Color.TRANSPARENT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse path. The cached view may still be attached to the previous container, and Android
        // rejects adding a view that already has a parent, so it is removed first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.sun_setting, container, false);
            }
            timeEditText = rootView.findViewById(R.id.timeEt);
            // Taps must not bring up the keyboard. A click opens the numeric dialog instead, and
            // the field only shows the result.
            timeEditText.setFocusableInTouchMode(false);
            timeEditText.clearFocus();
            // Shows the stored timeValue. showTimeDialog rewrites this text after each confirmed
            // change.
            timeEditText.setText(String.valueOf(MoneyApplication.getInstance().timeValue));
            timeEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callShowTimeDialog(SettingsFragment.this);
                }
            });
            /**
             * 更改字体颜色
             */
            AppCompatTextView colorShowTv = rootView.findViewById(R.id.colorShowTv);


            ColorPickerView pickView = rootView.findViewById(R.id.pickView);

            //设置颜色选择的小圆点颜色及色带颜色
            pickView.setIndicatorColor(Color.WHITE);
            // The seven colours form the gradient band the indicator slides along.
            pickView.setColors(
                    Color.BLACK,
                    Color.GRAY,
                    Color.GREEN,
                    Color.RED,
                    Color.BLUE,
                    getResources().getColor(R.color.main_white_80),
                    Color.WHITE
            );
            pickView.setOrientation(ColorPickerView.Orientation.HORIZONTAL);
            // Posted so it runs after layout, when the picker has a size and can place its
            // indicator at the saved textColorX and textColorY.
            pickView.post(new Runnable() {
                @Override
                public void run() {
                    pickView.setIndicatorPosition(MoneyApplication.getInstance().textColorX, MoneyApplication.getInstance().textColorY);
                }
            });
            // Each colour change updates the preview and stores both the colour and the indicator
            // position, so the picker can be restored on a later creation.
            pickView.setOnColorPickerChangeListener(new ColorPickerView.OnColorPickerChangeListener() {
                @Override
                public void onColorChanged(ColorPickerView picker, int color, int x, int y) {
                    colorShowTv.setTextColor(color);
                    MoneyApplication.getInstance().textColor = color;
                    MoneyApplication.getInstance().textColorX = x;
                    MoneyApplication.getInstance().textColorY = y;
                }

                @Override
                public void onStartTrackingTouch(ColorPickerView picker) {

                }

                @Override
                public void onStopTrackingTouch(ColorPickerView picker) {

                }
            });


            /**
             * 滑动选择颜色
             */
            ColorPickerView bgPickView = rootView.findViewById(R.id.bgPickView);
            //设置颜色选择的小圆点颜色及色带颜色
            bgPickView.setIndicatorColor(Color.WHITE);
            // Same band as the text colour picker, so both pickers offer the same colours.
            bgPickView.setColors(
                    Color.BLACK,
                    Color.GRAY,
                    Color.GREEN,
                    Color.RED,
                    Color.BLUE,
                    getResources().getColor(R.color.main_white_80),
                    Color.WHITE
            );
            bgPickView.setOrientation(ColorPickerView.Orientation.HORIZONTAL);
            bgPickView.post(new Runnable() {
                @Override
                public void run() {
                    // Restores the background picker from textBgColorX and textBgColorY, the values
                    // written in onColorChanged below.
                    bgPickView.setIndicatorPosition(MoneyApplication.getInstance().textBgColorX, MoneyApplication.getInstance().textBgColorY);
                }
            });
            bgPickView.setOnColorPickerChangeListener(new ColorPickerView.OnColorPickerChangeListener() {
                @Override
                public void onColorChanged(ColorPickerView picker, int color, int x, int y) {
                    MoneyApplication.getInstance().textBgColor = color;
                    MoneyApplication.getInstance().textBgColorX = x;
                    MoneyApplication.getInstance().textBgColorY = y;
                    // The background colour is always stored, but the preview shows it only while
                    // the checkbox is checked.
                    if (getCheckBox(SettingsFragment.this).isChecked())
                        colorShowTv.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(ColorPickerView picker) {

                }

                @Override
                public void onStopTrackingTouch(ColorPickerView picker) {

                }
            });


            /**
             * 字体大小
             */
            AppCompatSeekBar textSizeSeekBar = rootView.findViewById(R.id.textSizeSeekBar);
            AppCompatTextView progressCountTv = rootView.findViewById(R.id.progressCountTv);
            // This params object is reused: every progress change mutates leftMargin and sets it
            // again.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressCountTv.getLayoutParams();

            // Width is known only after layout. Until then seekBarWidth is 0 and the label offset
            // ignores it.
            textSizeSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    seekBarWidth = textSizeSeekBar.getWidth();
                }
            });
            // The size label stays hidden except during a drag; the start and stop tracking
            // callbacks show and hide it.
            progressCountTv.setVisibility(View.GONE);
            // The stored float size is truncated to an int for the bar, so 15.5 sp shows as
            // progress 15.
            textSizeSeekBar.setProgress((int) MoneyApplication.getInstance().textSize);
            textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    float textSize = i;
                    // Progress is stored directly as the sp size, and the preview takes it in sp
                    // units as well.
                    MoneyApplication.getInstance().textSize = textSize;
                    colorShowTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    progressCountTv.setText(String.valueOf(i));
                    // The formula maps progress 5 to the left edge and 40 to the right edge. With
                    // seekBarWidth 700 and i 22: 17 / 35 * 700 = 340, minus baseTextSize. Until
                    // the posted width arrives, the result is just -baseTextSize.
                    params.leftMargin = (int)
                            ((i - 5) * 1.0f / 35.0f * seekBarWidth - getBaseTextSize(SettingsFragment.this));
                    progressCountTv.setLayoutParams(params);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    progressCountTv.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    progressCountTv.setVisibility(View.GONE);
                }
            });
            /**
             * 背景颜色开关
             */
            checkBox = rootView.findViewById(R.id.checkbox);
            // Set before the listener is attached, so restoring the saved state does not run the
            // listener.
            checkBox.setChecked(MoneyApplication.getInstance().showTextBg);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checked shows the stored background colour; unchecked makes it transparent.
                    // The choice is then saved as showTextBg.
                    if (b) {
                        colorShowTv.setBackgroundColor(MoneyApplication.getInstance().textBgColor);
                    } else {
                        colorShowTv.setBackgroundColor(Color.TRANSPARENT);
                    }
                    MoneyApplication.getInstance().showTextBg = b;
                }
            });
            // Sizes the spacer to the status bar height. The LayoutParams are changed in place
            // before the first layout pass.
            rootView.findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(requireActivity());
            adContainer = rootView.findViewById(R.id.adFl);
            offImage = rootView.findViewById(R.id.offIv);
            offImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips offlineMode, and the icon follows the new value.
                    MoneyApplication.getInstance().offlineMode = !MoneyApplication.getInstance().offlineMode;
                    // The icon follows the new offlineMode value.
                    if (MoneyApplication.getInstance().offlineMode) {
                        getOffImage(SettingsFragment.this).setImageResource(R.drawable.ic_off_open);
                    } else {
                        getOffImage(SettingsFragment.this).setImageResource(R.drawable.ic_offline_off);
                    }
                }
            });
            // The initial icon reflects the saved offlineMode value.
            if (!MoneyApplication.getInstance().offlineMode) {
                offImage.setImageResource(R.drawable.ic_offline_off);
            } else {
                offImage.setImageResource(R.drawable.ic_off_open);
            }
            // 反馈
            rootView.findViewById(R.id.rel_fanhui).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SENDTO with a mailto URI reaches only email apps. Without one a tip
                    // says so.
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    // The subject line is the app name. An ActivityNotFoundException, raised when
                    // no app handles the intent, is caught and shown as a toast.
                    data.setData(Uri.parse("mailto:feedback@mail.example"));
                    data.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    try {
                        startActivity(data);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(requireActivity(), R.string.no_mail_app_tip, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // 版本
            rootView.findViewById(R.id.rel_version).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the store app is installed, its market URI is sent straight to that
                    // package. Otherwise the web page of the same listing opens in any app that
                    // can view it. Both paths use this app's package name.
                    if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                        Uri uri = Uri.parse("market://details?id=" + MoneyApplication.getInstance().getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setPackage(AppUtils.STORE_PACKAGE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + MoneyApplication.getInstance().getPackageName()));
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    }
                }
            });
            //推荐
            rootView.findViewById(R.id.recCl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same store-or-web pattern as the version row, but for a fixed package id
                    // rather than this app's own.
                    if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                        Uri uri = Uri.parse("market://details?id=com.example.subtitle");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setPackage(AppUtils.STORE_PACKAGE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.subtitle"));
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    }
                }
            });

            //其他产品
            rootView.findViewById(R.id.rel_app2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same store-or-web pattern, for another fixed package id.
                    if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                        Uri uri = Uri.parse("market://details?id=com.example.livecaption");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setPackage(AppUtils.STORE_PACKAGE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.livecaption"));
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    }
                }
            });

            // 去评分
            rootView.findViewById(R.id.rel_rate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same steps as the version row: both open this app's own listing.
                    if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                        Uri uri = Uri.parse("market://details?id=" + MoneyApplication.getInstance().getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setPackage(AppUtils.STORE_PACKAGE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + MoneyApplication.getInstance().getPackageName()));
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    }
                }
            });
            // 分享
            rootView.findViewById(R.id.rel_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing is handed off to AppUtils, which receives the host activity.
                    AppUtils.shareApp(requireActivity());
                }
            });
            // 订阅
            rootView.findViewById(R.id.rel_sub).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchased flag decides the path. If it is false, the host is cast to
                    // MoneyMainActivity, so this screen must be hosted by that activity.
                    if (MoneyApplication.getInstance().purchased) {
                        startActivity(new Intent(requireActivity(), SubActivity.class));
                    } else {
                        ((MoneyMainActivity) getActivity()).showTipDialog();
                    }
                }
            });
            // 我的视频
            rootView.findViewById(R.id.myLi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(requireActivity(), MyVideoListActivity.class));
                }
            });
            // Runs after every listener is set, so the preview starts from the stored colour, size
            // and background.
            applyTextStyle(colorShowTv);
            setupAds();
        }
        return rootView;

    }

    /**
     * Static accessors that the anonymous listeners call with the fragment instance to reach its
     * fields.
     */
    public static AppCompatCheckBox getCheckBox(SettingsFragment itself) {
        return itself.checkBox;
    }

    public static void callShowTimeDialog(SettingsFragment itself) {
        itself.showTimeDialog();
    }

    public static int getBaseTextSize(SettingsFragment itself) {
        return itself.baseTextSize;
    }

    public static ImageView getOffImage(SettingsFragment itself) {
        return itself.offImage;
    }

    public static AppCompatEditText getTimeEditText(SettingsFragment itself) {
        return itself.timeEditText;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Numeric input dialog. The confirmed value is clamped to 50..10000, stored in timeValue and
     * echoed in timeEt.
     */
    public final void showTimeDialog() {
        // TYPE_CLASS_NUMBER offers digits only, so the text cannot contain a minus sign.
        AppCompatEditText input = new AppCompatEditText(requireActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getResources().getString(R.string.audo_title_time));
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.game_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Empty text, or digits that overflow an int, make parseInt throw, and the value
                // falls back to 50. Valid numbers are then clamped: "20" becomes 50, "12000"
                // becomes 10000, and "300" stays 300.
                String s = input.getText().toString();
                int newValue = 0;
                try {
                    newValue = Integer.parseInt(s);
                } catch (Exception e) {
                    e.printStackTrace();
                    newValue = 50;
                }
                // 限制在 50 到 10000 之间
                if (newValue < 50)
                    newValue = 50;
                else if (newValue > 10000)
                    newValue = 10000;
                // The result is stored in the singleton and mirrored in the time field.
                MoneyApplication.getInstance().timeValue = newValue;
                getTimeEditText(SettingsFragment.this).setText(String.valueOf(newValue));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.game_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    public void setupAds() {
    }

    /** The tab was tapped again: the preview shows the stored text style. */
    public void onTabSelected() {
        // Looks up colorShowTv again from rootView, so onCreateView must already have run or
        // rootView is null.
        applyTextStyle(rootView.findViewById(R.id.colorShowTv));
    }
}
