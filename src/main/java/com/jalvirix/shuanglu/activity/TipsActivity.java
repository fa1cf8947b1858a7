/*
 * Overlay that adds a full-size TipsView built from the location array, tip id and type in the
 * intent. It closes with no animation on the first touch or after 3 s, whichever comes first.
 */
package com.jalvirix.shuanglu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalvirix.shuanglu.utils.LoadResId;
import com.jalvirix.shuanglu.wiget.TipsView;

public class TipsActivity extends Activity {
    private int[] mLocs;
    private LoadResId loadResId;
    private int mTipId;
    private int mType;
    private RelativeLayout mRlRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadResId = new LoadResId(this);
        setContentView(loadResId.getLayoutId("activity_tips"));

        mLocs = getIntent().getIntArrayExtra("loc");
        // A missing tip id or type defaults to 0; a missing "loc" extra gives TipsView a null
        // array.
        mTipId = getIntent().getIntExtra("mTipId", 0);
        mType = getIntent().getIntExtra("mType", 0);
        initView();
    }

    private void initView() {
        mRlRootView = (RelativeLayout) findViewById(loadResId.getId("tips_rootview"));
        // Any touch event, including the first ACTION_DOWN, closes the overlay; returning false
        // leaves the event unconsumed.
        mRlRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                overridePendingTransition(0, 0);
                return false;
            }
        });
        TipsView tipsView = new TipsView(this);
        tipsView.setRectLocation(mLocs, mTipId, mType);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mRlRootView.addView(tipsView, layoutParams);
        // The 3000 ms close is scheduled even when a touch ends the overlay first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0, 0);
            }
        }, 3000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed, so the overlay closes only by touch or by timeout.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
