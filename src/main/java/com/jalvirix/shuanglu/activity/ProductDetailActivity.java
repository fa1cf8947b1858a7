/*
 * Shows one product's details from a SerializableMap passed in the "itemData" extra, and loads its
 * picture into an image area sized to a third of the screen height. The next button sends a GET to
 * the new-trade API with the current business id and the product id. If errorcode is 0 and content
 * has a row, it opens IdActivity with the first row's tradeno and createdtime plus the product's
 * number and name. initView runs before initData because initData fills the views it finds.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.SerializableMap;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;

import java.util.ArrayList;
import java.util.Map;

import net.talravan.android.lib.basic.tool.UtilString;

public class ProductDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Product fields keyed by API names; the same map supplies the display texts, the image path,
	 * the product id and the extras for IdActivity.
	 */
	private Map<String, String> mmap;
	private TextView tvProductName, tvMinimumamount, tvProductfeature, tvRiskgrade, tvRedemption, tvDescription;
	private ImageView iv_img;
	private LinearLayout ll_img;
	private Button nextBtn;
	/**
	 * Business id passed in with the product; it is sent with productid when a trade is created.
	 */
	private String currentBusinessid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity("产品详情", 2, 0, loadResId.getLayoutId("c_view_bar_title"),
				loadResId.getLayoutId("activity_product_detail"));
		initView();
		initData();
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// Both extras are expected: the map, the business id and the bundle itself are used
		// without null checks.
		SerializableMap itemData = (SerializableMap) bundle.get("itemData");
		currentBusinessid = bundle.getString("currentBusinessid");
		mmap = itemData.getMap();
		OkHttpUtils.loadImg(this, StringManager.apiUrlPic + "/v1/client/viewPic?path=" + mmap.get("picurl"), iv_img,
				loadResId.getDrawableId("iv_loading_fail"));
		Log.e("CMD", "" + mmap.toString());
		String productFeature = mmap.get("productfeature");
		String redemption = mmap.get("redemption");
		// The minimum amount is always shown with its unit suffix appended. The other texts are
		// set only when non-empty, so a missing field keeps the layout's default text.
		String minimumAmount = mmap.get("minimumamount") + "万元";
		String productName = mmap.get("name");
		String description = mmap.get("description");
		// Empty risk grade becomes null so the isEmpty check below skips it; otherwise the month
		// suffix is appended.
		String riskGrade = TextUtils.isEmpty(mmap.get("riskgrade")) ? null : mmap.get("riskgrade") + "月";
		tvMinimumamount.setText(minimumAmount);
		if (!TextUtils.isEmpty(productName)) {
			tvProductName.setText(getString(R.string.product_name, productName));
		}
		if (!TextUtils.isEmpty(productFeature)) {
			tvProductfeature.setText(getString(R.string.product_feature, productFeature));
		}
		if (!TextUtils.isEmpty(riskGrade)) {
			tvRiskgrade.setText(getString(R.string.product_riskgrade, riskGrade));
		}
		if (!TextUtils.isEmpty(redemption)) {
			tvRedemption.setText(getString(R.string.product_redemption, redemption));
		}
		if (!TextUtils.isEmpty(description)) {
			tvDescription.setText(getString(R.string.product_description, description));
		}
	}

	private void initView() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int screenH = wm.getDefaultDisplay().getHeight();

		ll_img = (LinearLayout) findViewById(loadResId.getId("ll_img"));
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) ll_img.getLayoutParams();
		// The image area takes one third of the screen height, for example 640 pixels on a
		// 1920-pixel-tall display.
		linearParams.height = screenH / 3;
		ll_img.setLayoutParams(linearParams);

		iv_img = (ImageView) findViewById(loadResId.getId("iv_img"));
		nextBtn = (Button) findViewById(loadResId.getId("userNext"));
		nextBtn.setBackgroundResource(loadResId.getDrawableId("user_btn_blue_style"));
		nextBtn.setOnClickListener(this);
		tvProductName = (TextView) findViewById(loadResId.getId("tv_product_name"));
		tvMinimumamount = (TextView) findViewById(loadResId.getId("tv_minimumamount"));
		tvProductfeature = (TextView) findViewById(loadResId.getId("tv_productfeature"));
		tvRiskgrade = (TextView) findViewById(loadResId.getId("tv_riskgrade"));
		tvRedemption = (TextView) findViewById(loadResId.getId("tv_redemption"));
		tvDescription = (TextView) findViewById(loadResId.getId("tv_description"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the loading dialog when the screen is left, including when IdActivity opens
		// after a successful request.
		loadManager.dismissProgress();
	}

	private void nextData() {
		if (loadManager != null)
			loadManager.startProgress("正在加载...");

		String url = StringManager.api_newTrade + "?businessid=" + currentBusinessid + "&productid=" + mmap.get("id");
		OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();
		okHttpUtils.get(url, new OkHttpUtils.BaseCallback<JsonObject>() {

			@Override
			public void onFailure(Exception e) {
				if (loadManager != null)
					loadManager.dismissProgress();

				Tools.showToast(getApplicationContext(), "创建流水失败");
			}

			@Override
			public void onSuccess(JsonObject json) {
				if (loadManager != null)
					loadManager.dismissProgress();

				// errorcode 0 means the trade was created; any other code shows the same failure
				// toast as a network error.
				if (json.get("errorcode").getAsInt() == 0) {
					ArrayList<Map<String, String>> data = UtilString.getListMapByJson(json.get("content").toString());
					// An empty content list closes the dialog and shows nothing, leaving the user
					// on this screen.
					if (data.size() > 0) {
						Intent intent = new Intent(ProductDetailActivity.this, IdActivity.class);
						intent.putExtra("tradeno", data.get(0).get("tradeno"));
						intent.putExtra("productnumber", mmap.get("productnumber"));
						intent.putExtra("productName", mmap.get("name"));
						intent.putExtra("createdtime", data.get(0).get("createdtime"));
						startActivity(intent);
					}
				} else {
					Tools.showToast(getApplicationContext(), "创建流水失败");
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == loadResId.getId("userNext")) {
			nextData();
		}
	}
}
