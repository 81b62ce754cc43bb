/*
 * Runs the launch screen as a small state machine over mStatus: launch, then either guide pages or
 * an advert, then finished. On creation it shows the swipeable guide if the stored guide version
 * differs from the current one. Otherwise it waits for a web-ready event, an advert bean on the
 * EventBus, or a timeout. Every exit goes through hide, which marks the state finished, stops
 * event delivery, records the guide as seen, slides the screen away and posts LaunchFinishEvent.
 * The countdown runnables re-check mStatus, and hide returns at once when already finished, so
 * late timers and repeated taps do not run the exit twice.
 */
package com.dratavia.ideallife.launch;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.BarUtils;
import com.dratavia.ideallife.R;
import com.dratavia.ideallife.adapter.ViewPagerAdapter;
import com.dratavia.ideallife.event.MainWebInitedEvent;
import com.sollenia.sdk.manager.CallbackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LaunchFragment extends Fragment {
    private static final String TAG              = LaunchFragment.class.getSimpleName();
    /**
     * The stored guide version decides whether the guide appears; because hide stores the current
     * value, raising GUIDE_VERSION makes every install show the guide once more.
     */
    private final        String KEY_GUIDE_VERSION= "GuideVersion";
    private final        int    GUIDE_VERSION  = 1;

    private final int STATUS_LAUNCH   = 0;  // 创建
    private final int STATUS_GUIDE    = 1;  // 引导页
    private final int STATUS_ADVERTS  = 2;  // 广告
    private final int STATUS_FINISHED = 3;  // 结束

    /**
     * One guide page is built per drawable, in this order; the last entry is the page from which a
     * left swipe or a tap ends the guide.
     */
    private final int[] pics = {
            R.mipmap.ic_guide_01,
            R.mipmap.ic_guide_02,
            R.mipmap.ic_guide_03,
            R.mipmap.ic_guide_04

    };

    private int mStatus = STATUS_LAUNCH;
    /**
     * Set by the web-ready event; advert taps are ignored until it is true.
     */
    private boolean mWebStarted = false;

    private Handler              mHandler = new Handler();
    private View                 mRootView;
    private ViewGroup            mContainerView;
    ViewPager          mGuidePager;
    private View                 mAdvLayout;
    private ImageView            mAdvImageView;
    private AdvProgressView      mAdvProgressView;
    Button          mSkipButton;
    private SharedPreferences    mSharedPreferences;
    ViewPagerAdapter   adapter;
    List<View> views;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mContainerView = container;
        // The inflated view is kept and returned again if the view is recreated, so listeners,
        // EventBus registration and the guide-or-wait decision run only once per fragment
        // instance.
        if (mRootView != null) {
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.fragment_launch, container, false);
            // Giving the root a click listener makes it clickable, so touches stop here instead of
            // reaching views underneath.
            mRootView.setOnClickListener(mOnClickListener);

            mGuidePager = mRootView.findViewById(R.id.guide);
            mGuidePager.setVisibility(View.GONE);

            mAdvLayout = mRootView.findViewById(R.id.adv_layout);
            mAdvLayout.setAlpha(0);

            mAdvImageView = mRootView.findViewById(R.id.img_adv);

            mAdvProgressView = mRootView.findViewById(R.id.progress_adv);
            BarUtils.addMarginTopEqualStatusBarHeight(mAdvProgressView);
            mAdvProgressView.setOnClickListener(v -> {
                hide();
            });


            mSkipButton = mRootView.findViewById(R.id.skip);
            mSkipButton.setVisibility(View.GONE);
            mSkipButton.setOnClickListener(v -> {
                hide();
            });
            BarUtils.addMarginTopEqualStatusBarHeight(mSkipButton);
            // Registered here and unregistered in hide() or onDestroy(); events posted earlier are
            // not received.
            EventBus.getDefault().register(this);

            mSharedPreferences = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // getInt returns -1 before any version has been saved, so a first start always shows
            // the guide.
            int version = mSharedPreferences.getInt(KEY_GUIDE_VERSION, -1);
            if (GUIDE_VERSION != version) {
                showGuide();
            } else {
                waitEvents();
            }
        }
        return mRootView;
    }


    /**
     * Polls once a second as a fallback: each run is posted 1 s after the last, so if the state is
     * still launch when count reaches 9, about nine seconds in, the screen hides itself.
     */
    private void waitEvents() {
        mHandler.postDelayed(new Runnable() {
            int count = 0;

            @Override
            public void run() {
                count++;
                if (mStatus == STATUS_FINISHED) {
                    return;
                }

                if (mStatus == STATUS_LAUNCH && count > 8) {
                    hide();
                    return;
                }
                mHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainWebInitedEvent event) {
        mWebStarted = true;
        // While the guide or an advert is showing, the web event only needs to unlock advert taps.
        if (mStatus != STATUS_LAUNCH) {
            return;
        }

        // An advert arriving in the meantime keeps the screen up.
        mHandler.postDelayed(() -> {
            if (mStatus == STATUS_LAUNCH) {
                hide();
            }
        }, 1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LaunchAdvertsBean adv) {
        // Only the first advert received in launch state is used; one arriving during the guide,
        // after another advert or after finishing is dropped.
        if (mStatus != STATUS_LAUNCH) {
            return;
        }

        mStatus = STATUS_ADVERTS;
        // Advert taps are ignored until the web is ready; after that the image is disabled so only
        // one tap counts. With a link, the callback gets the advert's parameters and the screen
        // hides 800 ms later; with NOURL nothing further happens.
        mAdvImageView.setOnClickListener(v -> {
            try {
                if (!mWebStarted) {
                    return;
                }
                mAdvImageView.setEnabled(false);
                if (adv.isNoLink()) {
                    return;
                }
                CallbackManager.INSTANCE.success(adv.callbackId, adv.params);
                mHandler.postDelayed(this::hide, 800);
            } catch (Exception e) {
            }
        });

        // Drives the advert display: it starts 2 s after the bean arrives, then reruns every 20
        // ms, updating the ring from elapsed wall-clock time until showTime seconds have passed.
        mHandler.postDelayed(new Runnable() {
            long startTime  = 0;
            long timeCount  = 0;
            long second     = 0;
            int  showTime   = adv.showTime * 1000;

            @Override
            public void run() {
                try {
                    if (mStatus == STATUS_FINISHED) {
                        return;
                    }
                    // With showTime 0 this is true on the first run, so the screen hides before
                    // any image is shown.
                    if (timeCount >= showTime) {
                        hide();
                        return;
                    }

                    // 首次显示时
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();

                        // The image is loaded from the file path that LaunchAdverts filled in, and
                        // the callback is told of success once display begins.
                        mAdvImageView.setImageURI(Uri.fromFile(new File(adv.imgPath)));
                        if(adv.canSkip()) {
                            mAdvProgressView.setText("跳过");
                        }
                        // The ring accepts taps only when skipping is allowed; otherwise it shows
                        // a countdown instead of the skip label.
                        mAdvProgressView.setEnabled(adv.canSkip());
                        mAdvLayout.animate().alpha(1).setDuration(400);

                        CallbackManager.INSTANCE.progress(adv.callbackId, 100, "SUCCESS", "成功广告加载");
                    }

                    if(!adv.canSkip()) {
                        // Adding 800 before the integer division sets when each number changes:
                        // with showTime 3000, elapsed 0 shows 3, and the label turns to 2 once
                        // elapsed passes 800 ms and to 1 once it passes 1800 ms.
                        long sec = (showTime - timeCount + 800) / 1000;
                        if (second != sec) {
                            second = sec;
                            mAdvProgressView.setText(String.format(Locale.getDefault(), "%d", second));
                        }
                    }

                    // Progress uses the elapsed time from the previous run, so the first frame
                    // draws 0 and the ring lags one 20 ms step behind.
                    mAdvProgressView.setProgress(timeCount * 1.f / showTime);
                    timeCount = System.currentTimeMillis() - startTime;
                    mHandler.postDelayed(this, 20);

                } catch (Exception e) {
                    // Any failure while the advert is showing ends the screen rather than leaving
                    // it stuck.
                    e.printStackTrace();
                    hide();
                }
            }
        }, 2000);

    }

    private void showGuide() {
        // Setting the guide state at once makes web-ready and advert events be ignored while the
        // guide is up; the pages themselves appear only after 3 s.
        mStatus = STATUS_GUIDE;
        mHandler.postDelayed(()->{
            mSkipButton.setVisibility(View.VISIBLE);
            mGuidePager.setVisibility(View.VISIBLE);
            views = new ArrayList<View>();
            // 每张引导图一页
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            for (int i = 0; i < pics.length; i++) {
                ImageView iv = new ImageView(getActivity());
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setLayoutParams(params);

                iv.setImageResource(pics[i]);
                views.add(iv);

            }
            adapter = new ViewPagerAdapter(views, getActivity());
            mGuidePager.setAdapter(adapter);
            // Ends the guide from the last page on a left swipe of more than 100 px, or on a tap
            // that moves less than 6 px; returning false lets the ViewPager still handle the touch
            // for paging.
            mGuidePager.setOnTouchListener(new View.OnTouchListener() {

                float downX = 0, lastX = 0, disX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            //记录用户按下时的位置坐标
                            downX = event.getX();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            lastX = event.getX();//记录松开手时的位置坐标

                            //判断当前View左右滑动切换
                            //如果此刻的坐标大于用手指落下时的坐标因此就是想向右滑
                            //如果此刻的坐标小于你用手指落下时的坐标，所以就是向左滑
                            disX = Math.abs(lastX - downX);
                            if (disX > 100) {
                                // lastX < downX means a left swipe, which on the last page has no
                                // further page to reach.
                                if (lastX < downX && mGuidePager.getCurrentItem() == views.size() - 1) {
                                    hide();
                                }
                            }
                            if (disX < 6) {
                                if (mGuidePager.getCurrentItem() == views.size() - 1) {
                                    hide();
                                }
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
            //设置ViewPager的滑动监听，滑到最后一页时隐藏跳过按钮
            mGuidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                //当前所处的ViewPager页面
                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // position is the leftmost visible page, so this holds only while the last page
                    // is fully shown.
                    if (position + 1 == adapter.getCount()) {
                        mSkipButton.animate().alpha(0).setDuration(300);
                        mSkipButton.setEnabled(false);
                    } else {
                        mSkipButton.animate().alpha(1).setDuration(300);
                        mSkipButton.setEnabled(true);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        }, 3000);
    }

    private View.OnClickListener mOnClickListener = v -> {
        switch (v.getId()) {

        }
    };

    @Override
    public void onDestroy() {
        // Leaving before hide() ends the pending timers and the event subscription here.
        mHandler.removeCallbacksAndMessages(null);
        // hide may already have unregistered, so the check keeps this from unregistering a second
        // time.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Returns at once if already finished, so the first exit path wins and later timers or taps do
     * nothing.
     */
    public void hide() {
        if (mStatus == STATUS_FINISHED) {
            return;
        }

        mStatus = STATUS_FINISHED;

        EventBus.getDefault().unregister(this);
        // Saving the version on every exit marks the guide as seen even when the advert or the
        // timeout ended the screen.
        mSharedPreferences.edit().putInt(KEY_GUIDE_VERSION, GUIDE_VERSION).apply();

        // The root slides left by its own width over 300 ms, and only then is the whole container
        // hidden.
        mRootView.animate().translationX(-mRootView.getWidth()).setDuration(300).withEndAction(() -> {
            mContainerView.setVisibility(View.GONE);
        });
        // LaunchFinishEvent is posted at once, before the slide animation ends.
        EventBus.getDefault().post(new LaunchFinishEvent());
    }
}
