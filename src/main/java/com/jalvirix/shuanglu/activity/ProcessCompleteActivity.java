/*
 * Final screen of a flow: shows the product name, trade number and creation time from the intent
 * extras, with a fixed pending-review status. The title bar's back control is hidden and the back
 * key is swallowed, so the only way out is the idPrevious button, which opens BusinessListActivity
 * and finishes this screen.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class ProcessCompleteActivity extends BaseActivity implements View.OnClickListener{
	private String tradeno,productName,createdtime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity("完成", 2, 0, loadResId.getLayoutId("c_view_bar_title"), loadResId.getLayoutId("activity_process_complete"));
		findViewById(loadResId.getId("ll_back")).setVisibility(View.GONE);
		Bundle bundle = getIntent().getExtras();
		// Without extras the three fields stay null and the text views show no values.
		if(bundle!=null){
			tradeno=bundle.getString("tradeno");
			productName=bundle.getString("productName");
			createdtime=bundle.getString("createdtime");
		}
		initView();
	}

	private void initView() {
		findViewById(loadResId.getId("idPrevious")).setOnClickListener(this);
		
		
		TextView tvProductName=(TextView)findViewById(loadResId.getId("tv_product_name"));
		TextView tvTradeno=(TextView)findViewById(loadResId.getId("tv_tradeno"));
		TextView tvDate=(TextView)findViewById(loadResId.getId("tv_date"));
		TextView tvStatus=(TextView)findViewById(loadResId.getId("tv_status"));
		tvProductName.setText(productName);
		tvTradeno.setText(tradeno);
		tvDate.setText(createdtime);
		tvStatus.setText("待审核");
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == loadResId.getId("idPrevious")){
			Intent intent=new Intent(this,BusinessListActivity.class);
			startActivity(intent);
			// Finishing keeps this screen off the back stack under the business list.
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Returning true consumes the back key, so the activity is not closed by it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
