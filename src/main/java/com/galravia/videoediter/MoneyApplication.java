/*
 * Process-wide holder of app settings and session state, reached through the static instance set
 * in onCreate. It initialises mobile ads and loads a rewarded ad once initialisation has finished.
 * It keeps a list of live activities and counts started activities to detect returns from the
 * background after a long absence. Lifecycle callbacks registered on itself drive the activity
 * list, the counter and the background timestamp.
 */
package com.galravia.videoediter;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import unnamed.ServiceLocator;
import retrofit2.Retrofit;

public class MoneyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public ConfigResponse config;
    public int textBgColorY;
    public boolean showTextBg = true;
    public ArrayList<SunLanguage> speechLanguages = new ArrayList<>();
    /**
     * loadRewardedAd passes this unit id; it does not consult the rewardedAdUnitId field.
     */
    public String getAdUnitId(){
        return "YOUR_REWARDED_AD_UNIT_ID";
    }

    public RewardedAd rewardedAd;
    /**
     * Does nothing until the ads initialisation callback sets adsReady. The result arrives
     * asynchronously: success stores the ad and failure clears rewardedAd, so a null field means
     * no ad is ready.
     */
    public void loadRewardedAd(){
        if (!adsReady)return;
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, getAdUnitId(),
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            rewardedAd = ad;
                            Log.d("TAG", "Ad was loaded.");
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d("TAG", loadAdError.toString());
                            rewardedAd = null;
                        }
                    });
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public List<SunLanguage> languages = new ArrayList<>();
    /**
     * Null until onCreate runs.
     */
    public static MoneyApplication instance;
    /**
     * Filled from ServiceLocator in onCreate; getDataService returns it.
     */
    public static Retrofit dataService;
    public static MoneyApplication getInstance(){
        return instance;
    }
    public String targetLanguageCode;
    public int textBgColor;
    public String targetLanguageName;
    public int textColor;
    public int textColorX;
    public int textColorY;
    public String bannerAdUnitId = "YOUR_ADMOB_AD_UNIT_ID";
    public String rewardedAdUnitId = "YOUR_ADMOB_AD_UNIT_ID";
    public String sourceLanguageCode;
    public boolean purchased =false;
    public VoiceBean voice;
    public boolean adsEnabled=false;
    public int timeValue =200;
    public Purchase lastPurchase=null;
    public int selectedIndex=1;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped; reaching zero marks the app as
     * backgrounded.
     */
    public int startedActivityCount =0;
    public boolean wasInBackground=false;
    public long backgroundTime=0;
    /**
     * Set after a long stay in the background; nothing in this class clears it.
     */
    public boolean showAdOnResume=false;
    public ArrayList<Activity> activities= new ArrayList<>();
    public boolean offlineMode=true;
    public boolean adsReady=false;
    public int position=0;
    public int mode=0;
    public int textBgColorX;
    public Rect screenRect= new Rect();
    public float textSize;
    public MoneyApplication(){
        super();
    }

    public List<SunLanguage> getLanguages() {
        return languages;
    }
    public Retrofit getDataService(){
        return dataService;
    }

    public void setLanguages(List<SunLanguage> languages) {
        this.languages = languages;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Kept in step with onActivityDestroyed, so the list holds activities that have been
        // created but not yet destroyed.
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Example: the last stop at 1,000,000 ms sets backgroundTime. A start at 1,300,000 comes
        // 300,000 later, above 240,000, so showAdOnResume becomes true. A start at 1,200,000
        // leaves it unchanged.
        if (wasInBackground ){
            wasInBackground=false;
            if (System.currentTimeMillis()-backgroundTime>240000l){
                showAdOnResume=true;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        // Moving between activities keeps the count above zero as long as the next one starts
        // before the previous one stops.
        if (startedActivityCount<=0){
            wasInBackground =true;
            backgroundTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so getInstance is non-null for code that runs after this
        // point.
        instance= this;
        dataService= ServiceLocator.getInstance().getDataService();
        registerActivityLifecycleCallbacks(this);
        // Initialisation is asynchronous, so loadRewardedAd calls made before this callback fires
        // load nothing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                adsReady =true;
            }
        });


    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
