// Stand-in for Google Mobile Ads (not served here): a rewarded ad.
// There is no ad network, so a load fails unless a test asks otherwise with answerNextLoad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

    /** How a load answers: it fails, it delivers an ad, or it never answers. */
    public enum LoadAnswer { FAILURE, AD, NONE }

    private static LoadAnswer nextAnswer = LoadAnswer.FAILURE;

    private FullScreenContentCallback fullScreenContentCallback;

    /** For tests only: how the next load answers; the loads after it fail again. */
    public static void answerNextLoad(LoadAnswer answer) {
        nextAnswer = answer;
    }

    /** Answers on the main thread after the caller returns, as the real SDK does. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback callback) {
        final LoadAnswer answer = nextAnswer;
        nextAnswer = LoadAnswer.FAILURE;
        if (answer == LoadAnswer.NONE) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer == LoadAnswer.AD) {
                    callback.onAdLoaded(new RewardedAd());
                } else {
                    callback.onAdFailedToLoad(new LoadAdError());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Shows the ad, which the user watches to the end and so earns the reward. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        fullScreenContentCallback.onAdShowedFullScreenContent();
        listener.onUserEarnedReward(new RewardItem() {
        });
        fullScreenContentCallback.onAdDismissedFullScreenContent();
    }
}
