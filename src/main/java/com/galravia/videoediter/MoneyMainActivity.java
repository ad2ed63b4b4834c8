/*
 * Hosts the app's main screen, a bottom navigation bar that switches a single content container
 * between the home, action and settings fragments, and drives rewarded ads. onCreate shows the
 * home fragment, builds the tabs, restores the saved ad mode, starts background loading of the
 * language list and the remote config download, and preloads a rewarded ad through the application
 * object. Shared state lives on the MoneyApplication singleton: the language list, the downloaded
 * config, the cached rewarded ad, the mode and the reward counter `position`. onStop writes the
 * mode and the counter to SharedPrefs so the next onCreate can read the mode back.
 */
package com.galravia.videoediter;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import unnamed.AdDialog;
import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.ActionFragment;
import unnamed.DownloadListener;
import unnamed.DownloadManager;
import com.liulishuo.okdownload.DownloadTask;
import unnamed.FileUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import unnamed.HomeFragment;
import unnamed.SettingsFragment;
import unnamed.SharedPrefs;
import unnamed.WindowUtils;

public class MoneyMainActivity extends BaseActivity implements View.OnClickListener, AdListener {
    public HomeFragment homeFragment;
    public SettingsFragment settingsFragment;
    public ActionFragment actionFragment;

    public ArrayList<BottomNavigationView.BottomMenuItem> bottomMenuItems = new ArrayList<>();
    public BottomNavigationView bottomNavigation;
    public FragmentManager fragmentManager;

    public FragmentTransaction fragmentTransaction;
    public AdManager tipDialog;

    public AdDialog adDialog;
    public View adContainer;

    public ProgressDialog loadingDialog;
    public String bannerAdId = "Banner_Android";
    public String interstitialAdId = "Interstitial_Android";

    public int selectedTab = 0;
    public boolean adLoaded = false;

    /**
     * Static accessors take the activity explicitly; the tab listener in initBottomNavigation
     * reaches the transaction, the fragment manager and the fragments through them, and each
     * setter returns the value it just stored.
     */
    public static void runLoadLanguages(MoneyMainActivity activity) {
        activity.loadLanguages();
    }

    public static int setSelectedTab(MoneyMainActivity activity, int index) {
        activity.selectedTab = index;
        return activity.selectedTab;
    }

    public static BottomNavigationView getBottomNavigation(MoneyMainActivity activity) {
        return activity.bottomNavigation;
    }

    public static FragmentTransaction getFragmentTransaction(MoneyMainActivity activity) {
        return activity.fragmentTransaction;
    }

    public static FragmentTransaction setFragmentTransaction(MoneyMainActivity activity, FragmentTransaction fragmentTransaction) {
        activity.fragmentTransaction = fragmentTransaction;
        return activity.fragmentTransaction;
    }

    public static FragmentManager getFragmentManager(MoneyMainActivity activity) {
        return activity.fragmentManager;
    }

    public static HomeFragment getHomeFragment(MoneyMainActivity activity) {
        return activity.homeFragment;
    }

    public static HomeFragment setHomeFragment(MoneyMainActivity activity, HomeFragment homeFragment) {
        activity.homeFragment = homeFragment;
        return activity.homeFragment;
    }

    public static SettingsFragment getSettingsFragment(MoneyMainActivity activity) {
        return activity.settingsFragment;
    }

    public static SettingsFragment setSettingsFragment(MoneyMainActivity activity, SettingsFragment settingsFragment) {
        activity.settingsFragment = settingsFragment;
        return activity.settingsFragment;
    }

    public static ActionFragment getActionFragment(MoneyMainActivity activity) {
        return activity.actionFragment;
    }

    public static ActionFragment setActionFragment(MoneyMainActivity activity, ActionFragment actionFragment) {
        activity.actionFragment = actionFragment;
        return activity.actionFragment;
    }

    public static ProgressDialog getLoadingDialog(MoneyMainActivity activity) {
        return activity.loadingDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sun_main);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(MoneyMainActivity.this);
        this.fragmentManager = getSupportFragmentManager();
        // This first transaction only places the home fragment; each later tab switch opens its
        // own transaction, because a committed transaction cannot be reused.
        this.fragmentTransaction = this.fragmentManager.beginTransaction();
        HomeFragment homeFragment2 = new HomeFragment();
        this.homeFragment = homeFragment2;
        this.fragmentTransaction.replace(R.id.id_content, homeFragment2);
        this.fragmentTransaction.commit();

        adContainer = findViewById(R.id.adLi);
        bottomNavigation = findViewById(R.id.bottomMenuItem);
        // Must run after bottomNavigation is found, since it configures that view directly.
        initBottomNavigation();

        // The mode is persisted under "init" by onStop; with nothing saved yet it defaults to 1,
        // which is the only mode that creates adDialog.
        int savedMode = (int) SharedPrefs.get(MoneyMainActivity.this,
                "init", 1);
        MoneyApplication.getInstance().mode = savedMode;

        // In any other mode adDialog stays null, which is why onDestroy and showAdDialog check it
        // before use.
        if (MoneyApplication.getInstance().mode == 1) {
            adDialog = new AdDialog(MoneyMainActivity.this);
            adDialog.setAdListener(this);
            adDialog.setActivity(this);
        }

        tipDialog = new AdManager(MoneyMainActivity.this);
        tipDialog.setAdListener(this);
        tipDialog.setActivity(this);

        // This unlocked check avoids starting a thread when the shared list is already filled, for
        // example by an earlier activity instance.
        if (MoneyApplication.getInstance().speechLanguages.size() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked again under the lock, since an activity recreated before this
                    // thread appended starts another one.
                    synchronized (MoneyApplication.getInstance().speechLanguages) {
                        if (MoneyApplication.getInstance().speechLanguages.size() == 0) {
                            loadLanguages();
                        }
                    }
                }
            }).start();
        }

        // A failed preload is only logged so that startup still reaches the config download.
        try {
            MoneyApplication.getInstance().loadRewardedAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadConfig();
    }



    /**
     * Downloads the remote config into the cache directory and stores its text in
     * MoneyApplication's config. The file name is the current time in milliseconds plus ".cg", so
     * each call writes a new file, and `path` rebuilds the same directory and name the task writes
     * to. Errors, cancels and resume failures are ignored, leaving config with whatever value it
     * held before.
     */
    public final void downloadConfig() {
        String fileName = System.currentTimeMillis() + ".cg";

        File file = this.getCacheDir();
        DownloadManager manager = new DownloadManager();
        DownloadTask task = new DownloadTask.Builder("https://config.example/videoconfig2.cg", file)
                .setFilename(fileName)
                .setConnectionCount(1)
                .setReadBufferSize(1000)
                .setAutoCallbackToUIThread(false)
                .build();

        final String path = file.getAbsolutePath() + "/" + fileName;
        // The listener is attached before start so it sees the task's first progress event.
        manager.enqueue(task, new DownloadListener() {
            @Override
            public void onTaskStart(DownloadTask task) {}

            @Override
            public void onProgress(DownloadTask task, long block, long total) {
                // Reads the file as soon as the byte count reaches the total, then onCompleted
                // reads it again; a failed read is logged and config keeps its earlier value.
                if (block >= total) {
                    try {
                        MoneyApplication.getInstance().config = FileUtils.Storage.read(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBlockProgress(DownloadTask task, int index, long block, long total) {}

            @Override
            public void onCompleted(DownloadTask task) {
                try {
                    MoneyApplication.getInstance().config = FileUtils.Storage.read(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(DownloadTask task, Exception e) {}

            @Override
            public void onCanceled(DownloadTask task) {}

            @Override
            public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {}

            @Override
            public void onFinished(DownloadTask task) {}
        });
        manager.start(task.getId());
    }


    /**
     * Builds three tabs whose ids 0, 1 and 2 match the switch cases below: home, action and
     * settings. The listener is set before the items are added, the first tab is selected and the
     * bar is built.
     */
    public final void initBottomNavigation() {
        bottomNavigation.updateColors(R.color.white, R.color.c1987ea);
        bottomMenuItems.add(new BottomNavigationView.BottomMenuItem(0, R.drawable.ic_tab_video_un,
                R.drawable.ic_tab_video, null,
                BottomNavigationView.BottomMenuItemType.SLICE, 1));
        bottomMenuItems.add(new BottomNavigationView.BottomMenuItem(1, R.drawable.ic_action_un,
                R.drawable.ic_aciton, null,
                BottomNavigationView.BottomMenuItemType.SLICE, 1));
        bottomMenuItems.add(new BottomNavigationView.BottomMenuItem(2, R.drawable.ic_tab_8_un,
                R.drawable.ic_tab_8, null,
                BottomNavigationView.BottomMenuItemType.SLICE, 1));
        bottomNavigation.setTabSelectedListener(new BottomNavigationView.TabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                selectedTab = index;
                bottomNavigation.selectItem(index);
                // A fresh transaction is opened for every selection and committed once after the
                // switch; an index outside 0 to 2 commits an empty transaction.
                setFragmentTransaction(MoneyMainActivity.this,
                        getFragmentManager(MoneyMainActivity.this).beginTransaction());
                switch (index) {
                    case 0:
                        // Fragments are created on first use and reused afterwards, so a tab's
                        // fragment object survives switching away.
                        if (homeFragment == null) {
                            homeFragment = new HomeFragment();
                        }
                        // onTabSelected is called only on a fragment already attached; a newly
                        // created one is attached only by the replace below.
                        if (homeFragment.isAdded()) {
                            homeFragment.onTabSelected();
                        }
                        WindowUtils.setLightStatusBar(MoneyMainActivity.this);
                        getFragmentTransaction(MoneyMainActivity.this).replace(R.id.id_content,
                                getHomeFragment(MoneyMainActivity.this));
                        break;
                    case 1:
                        if (actionFragment == null) {
                            actionFragment = new ActionFragment();
                        }
                        WindowUtils.setLightStatusBar(MoneyMainActivity.this);
                        getFragmentTransaction(MoneyMainActivity.this).replace(R.id.id_content,
                                getActionFragment(MoneyMainActivity.this));
                        break;
                    case 2:
                        if (settingsFragment == null) {
                            settingsFragment = new SettingsFragment();
                        }
                        if (settingsFragment.isAdded()) {
                            settingsFragment.onTabSelected();
                        }
                        WindowUtils.setLightStatusBar(MoneyMainActivity.this);
                        getFragmentTransaction(MoneyMainActivity.this).replace(R.id.id_content, getSettingsFragment(MoneyMainActivity.this));
                        break;
                }
                getFragmentTransaction(MoneyMainActivity.this).commit();
            }

            @Override
            public void onTabUnselected(int index) {

            }

            @Override
            public void onTabReselected(int index) {

            }
        });

        bottomNavigation.addItems(bottomMenuItems);
        bottomNavigation.selectTargetIndex(0);
        bottomNavigation.build();
    }


    /**
     * Reads languages.json from the assets, concatenating its lines without separators, which is
     * harmless for JSON. Each top-level key becomes a SunLanguage with the key as code and the
     * value, cast to String, as name, appended to the shared list. An IO or JSON error is logged;
     * since parsing starts only after the whole file is read, a parse failure adds no entries.
     */
    public final void loadLanguages() {
        try {
            AssetManager assetManager = getAssets();
            InputStream file = assetManager.open("languages.json");
            InputStreamReader inputStreamReader = new InputStreamReader(file, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            Iterator sIterator = jsonObject.keys();
            while (sIterator.hasNext()) {
                String key = (String) sIterator.next();
                MoneyApplication.getInstance().speechLanguages.add(new SunLanguage(key, (String) jsonObject.get(key)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDestroy() {
        // tipDialog is built unconditionally in onCreate, so only adDialog needs a null check
        // below.
        super.onDestroy();
        // A load still running would otherwise leave its dialog on a destroyed window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        tipDialog.destroy();
        if (adDialog != null) {
            adDialog.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A home fragment that exists but is not attached is skipped, since refreshData would run
        // on a fragment with no view.
        if (homeFragment != null && homeFragment.isAdded()) {
            homeFragment.refreshData();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // launch intent.
        setIntent(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 is the one requestStoragePermissions sends; code 1 turns on the app-wide
        // ads flag. Only the first entry of grantResults is checked, so on Android 13 and later,
        // where three permissions are requested, the video permission alone decides.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MoneyApplication.getInstance().adsEnabled = true;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    homeFragment.onStoragePermissionGranted();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The mode is read back under "init" in onCreate; position, raised by one for each earned
        // reward, is saved under "can_time".
        SharedPrefs.put(MoneyMainActivity.this, "init", MoneyApplication.getInstance().mode);
        SharedPrefs.put(MoneyMainActivity.this, "can_time", MoneyApplication.getInstance().position);
    }

    /**
     * Shows the cached ad when one is ready; otherwise loadRewardedAd fetches one and shows it
     * once loaded.
     */
    @Override
    public void showOrLoadAd() {
        if (MoneyApplication.getInstance().rewardedAd != null) {
            showRewardedAd();
        } else {
            loadRewardedAd();
        }
    }

    public String getAdUnitId() {
        return "YOUR_REWARDED_AD_UNIT_ID";
    }

    /**
     * Shows a non-cancelable progress dialog until the load callback fires, so the user cannot act
     * while waiting. On success the ad is cached on the application and shown at once; on failure
     * the cache is cleared, the dialog dismissed and a short toast shown. The dialog is kept in
     * loadingDialog so onDestroy can dismiss it if the activity dies mid-load.
     */
    public void loadRewardedAd() {
        loadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.ad_loading), true);
        loadingDialog.setCancelable(false);
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getAdUnitId(), adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        MoneyApplication.getInstance().rewardedAd = ad;
                        loadingDialog.dismiss();
                        showRewardedAd();
                        Log.d("TAG", "Ad was loaded.");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        Log.d("TAG", adError.toString());
                        MoneyApplication.getInstance().rewardedAd = null;
                        loadingDialog.dismiss();
                        Toast.makeText(MoneyMainActivity.this, R.string.action_ad_tip, Toast.LENGTH_SHORT).show();
                    }
                });
    }


    public void requestStoragePermissions() {
        // From API 33 (TIRAMISU) storage access is requested as separate video, audio and image
        // permissions; older versions use the single write permission. Both use request code 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_IMAGES}, 2);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * Expects MoneyApplication's rewardedAd to be non-null, as ensured by showOrLoadAd's check and
     * by onAdLoaded setting it just before calling here. The content callback is set before show
     * so dismissal and show failures are caught. Either outcome clears the cache and asks the
     * application to preload the next ad.
     */
    public void showRewardedAd() {
        MoneyApplication.getInstance().rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("TAG", "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("TAG", "Ad dismissed fullscreen content.");
                MoneyApplication.getInstance().rewardedAd = null;
                MoneyApplication.getInstance().loadRewardedAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e("TAG", "Ad failed to show fullscreen content.");
                MoneyApplication.getInstance().rewardedAd = null;
                MoneyApplication.getInstance().loadRewardedAd();
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("TAG", "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d("TAG", "Ad showed fullscreen content.");
            }
        });

        MoneyApplication.getInstance().rewardedAd.show(MoneyMainActivity.this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // Handle the reward.
                Log.d("TAG", "The user earned the reward.");
                // Each earned reward adds one to the shared counter, then the fragments refresh to
                // reflect it and another ad is preloaded.
                MoneyApplication.getInstance().position = MoneyApplication.getInstance().position + 1;
                refreshFragments();
                int rewardAmount = rewardItem.getAmount();
                String rewardType = rewardItem.getType();
                MoneyApplication.getInstance().loadRewardedAd();
            }
        });
    }

    public void showTipDialog() {
        tipDialog.show();
    }

    public void showAdDialog() {
        // adDialog exists only in mode 1, so in other modes this does nothing.
        if (adDialog != null) {
            adDialog.show();
        }
    }

    @Override
    public void refreshFragments() {
        if (settingsFragment != null && settingsFragment.isAdded()) {

        }
        // Only an attached home fragment is refreshed, for the same reason as in onResume.
        if (homeFragment != null && homeFragment.isAdded()) {
            homeFragment.refreshData();
        }
    }
}
