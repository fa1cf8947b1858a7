/*
 * Bottom popup that lists one full-width button per string, with thin divider views between them,
 * an optional title and a close button. The constructor inflates the layout by resource name
 * through LoadResId, stores its arguments and sets up the window. Only then does it call init,
 * which reads those stored fields to build the rows. Each row forwards its click to the caller's
 * listener, passing the tapped Button as the view. The window dismisses itself on the close button
 * or on a release above the content panel.
 */
package com.jalvirix.shuanglu.wiget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvirix.shuanglu.utils.LoadResId;
import com.jalvirix.shuanglu.utils.Tools;

import java.util.ArrayList;

/**
 * 底部弹出框
 */
public class BarChoosesSelector extends PopupWindow {
	
	/**
	 * Resolves layout, id, drawable and color resources by their string names instead of through
	 * R.
	 */
	private LoadResId loadResId;
	private Activity mContent;
	private View mMenuView;
	private ArrayList<String> mArray;
	private String mTitle;
	private View.OnClickListener mOnClickListener;

	@SuppressWarnings("deprecation")
	public BarChoosesSelector(Activity content, String title,
			ArrayList<String> array,final View.OnClickListener itemsOnclick) {
		super(content);
		loadResId= new LoadResId(content.getApplicationContext());
		LayoutInflater inflater = (LayoutInflater) content
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(loadResId.getLayoutId("bar_chooses_selector"), null);
		
		mContent = content;
		mTitle = title;
		mArray = array;
		mOnClickListener = itemsOnclick;

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		this.setBackgroundDrawable(dw);
		// A release whose y, measured in the inflated root, lies above pop_layout's top edge (the
		// dimmed strip over the panel) dismisses the popup; returning true consumes every touch on
		// the root.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int popTop = mMenuView.findViewById(loadResId.getId("pop_layout")).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < popTop) {
						dismiss();
					}
				}
				return true;
			}
		});
		
		init();
	}

	private void init() {
		TextView title = (TextView) mMenuView.findViewById(loadResId.getId("title_text"));
		LinearLayout ll_barTitle = (LinearLayout) mMenuView
				.findViewById(loadResId.getId("ll_barTitle"));
		LinearLayout ll_barContent = (LinearLayout) mMenuView
				.findViewById(loadResId.getId("ll_barContent"));
		for (int i = 0; i < mArray.size(); i++) {
			addWidgetBtn(mArray.get(i), ll_barContent).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mOnClickListener != null) {
								mOnClickListener.onClick(v);
							}
						}
					});
			// Dividers go only between rows, so three items give button, line, button, line,
			// button, and a single item gives no line.
			if (i != mArray.size() - 1)
				addWidgetLine(ll_barContent);
		}

		// A null or empty title hides the whole title bar instead of leaving a blank row.
		if (TextUtils.isEmpty(mTitle)) {
			ll_barTitle.setVisibility(View.GONE);
		} else {
			ll_barTitle.setVisibility(View.VISIBLE);
			title.setText(mTitle);
		}
		
		mMenuView.findViewById(loadResId.getId("Button3")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Appends a full-width button, 45dp high with 10dp vertical padding, to lay and returns it so
	 * the caller can attach a listener.
	 */
	public Button addWidgetBtn(String btnLabel, LinearLayout lay) {
		Button btn = new Button(mContent);
		btn.setPadding(0, Tools.dp2px(mContent, 10), 0, Tools.dp2px(mContent, 10));
		btn.setBackgroundResource(loadResId.getDrawableId("btn_nocolor"));
		btn.setTextSize(19);
		btn.setText(btnLabel);
		btn.setTextColor(Color.parseColor("#2C2C2C"));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, Tools.dp2px(mContent, 45));
		lay.addView(btn, lp);
		return btn;
	}

	public void addWidgetLine(LinearLayout lay) {
			View line = new View(mContent);
			line.setBackgroundResource(loadResId.getColor("c_gray_dddddd"));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Tools.dp2px(mContent, 0.5f));
			lay.addView(line, lp);
	}
}
