/*
 * Lists recorded video paths received in the "PlayBackList" string-list extra and opens
 * PlayBackActivity with the tapped path. A pull-to-refresh frame wraps the list, but a refresh
 * completes at once without reloading anything. initView must run before initData because the
 * adapter is set on the list view that initView finds.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import com.jalvirix.shuanglu.adapter.PlayBackAdapter;

import java.util.ArrayList;

/**
 * 回看列表页面
 *
 */
public class PlayBackListActivity extends BaseActivity {
	/** 回看集合 */
	private ArrayList<String> PlayBackList;
	private ListView mLvPlayBack;
	private PtrClassicFrameLayout mPtrFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity("视频列表", 2, 0,
				loadResId.getLayoutId("c_view_bar_title"),
				loadResId.getLayoutId("activity_play_back_list"));
		initView();
		initData();
	}

	private void initView() {
		mLvPlayBack = (ListView) findViewById(loadResId.getId("lv_play_back"));
		mLvPlayBack.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(PlayBackListActivity.this,
						PlayBackActivity.class);
				// The row position indexes PlayBackList directly, which relies on the adapter
				// being built from that same list in initData.
				intent.putExtra("path", PlayBackList.get(position));
				startActivity(intent);
			}
		});

		mPtrFrame = (PtrClassicFrameLayout) findViewById(loadResId.getId("rotate_header_list_view_frame"));
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Ends the refresh animation immediately; the list only ever comes from the intent
				// extra.
				mPtrFrame.refreshComplete();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Lets the pull start only when the library's default check finds the list can be
				// pulled down.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
	}

	private void initData() {
		// The adapter wraps this same list instance, and the item click handler reads from it too.
		PlayBackList = getIntent().getStringArrayListExtra("PlayBackList");
		PlayBackAdapter adapter = new PlayBackAdapter(this, PlayBackList);
		mLvPlayBack.setAdapter(adapter);
	}
}
