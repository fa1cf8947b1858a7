/*
 * Shows the available businesses in a pull-to-refresh grid and opens the product list for the
 * business that is tapped. onCreate builds the screen, and initView wires the grid click and the
 * refresh header, then hides both the list and the empty-state view. initData binds the adapter to
 * the shared businessList and starts the first load. getAllBusiness refills that list from the
 * server, and its callback posts to the handler, which chooses between the list and the
 * empty-state view. A back press asks for confirmation before finishing.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.adapter.BusinessListAdapter;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;
import com.jalvirix.shuanglu.wiget.WarmTipsDialog;

import java.util.ArrayList;
import java.util.Map;

import net.talravan.android.lib.basic.tool.UtilString;

public class BusinessListActivity extends BaseActivity {

    private GridView mGvBusiness;
    private ArrayList<Map<String,String>> businessList = new ArrayList<>();
    private BusinessListAdapter mAdapterBusinessList;
    private PtrClassicFrameLayout mPtrFrame;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title string and both layouts are looked up by name through loadResId, so these
        // resource names must exist in the app.
        initActivity(getResources().getString(loadResId.getStringId("services_title")), 2, 0, loadResId.getLayoutId("c_view_bar_title"), loadResId.getLayoutId("activity_business_list"));
        initView();
        initData();
    }

    private void initView() {
        mGvBusiness = (GridView)findViewById(loadResId.getId("gv_business"));
        mGvBusiness.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter returning one of the maps from businessList. The
                // item's "productset" and "id" values are forwarded under the extra names used
                // below.
                Map<String,String> map = (Map<String, String>) mGvBusiness.getAdapter().getItem(position);
                Intent intent = new Intent(BusinessListActivity.this, ProductListActivity.class);
                intent.putExtra("productset",map.get("productset"));
                intent.putExtra("currentBusinessid",map.get("id"));
                startActivity(intent);
            }
        });
        mPtrFrame = (PtrClassicFrameLayout) findViewById(loadResId.getId("rotate_header_list_view_frame"));
        mPtrFrame.setLastUpdateTimeRelateObject(this);

        // A pull on the frame runs getAllBusiness again. The frame stays in its refreshing state
        // until a callback below calls refreshComplete.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getAllBusiness();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull can start only when the grid cannot scroll further up, so a downward drag
                // inside a scrolled list scrolls it instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // Both views start hidden, so nothing is shown until the first response decides which one
        // to reveal.
        findViewById(loadResId.getId("ll_business_no_data")).setVisibility(View.GONE);
        mPtrFrame.setVisibility(View.GONE);
    }

    private void initData() {
        // The adapter is built over businessList itself, which is why the load below clears and
        // refills this same list instead of replacing it.
        mAdapterBusinessList = new BusinessListAdapter(this,businessList);
        mGvBusiness.setAdapter(mAdapterBusinessList);
        // The handler is created here on the UI thread, so messages sent from the network callback
        // are handled on that thread. What 0 shows the grid; what 1 shows the empty-state view.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        mPtrFrame.setVisibility(View.VISIBLE);
                        findViewById(loadResId.getId("ll_business_no_data")).setVisibility(View.GONE);
                        break;
                    case 1:
                        mPtrFrame.setVisibility(View.GONE);
                        findViewById(loadResId.getId("ll_business_no_data")).setVisibility(View.VISIBLE);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // The first load runs only after the adapter and handler exist, because its callback uses
        // both.
        getAllBusiness();
    }

    /**
     * 获取所有业务
     */
    public void getAllBusiness() {

        OkHttpUtils mOkHttpUtils = OkHttpUtils.getInstance();

        mOkHttpUtils.get(StringManager.api_getAllBusiness, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                // Any errorcode other than 0 is treated as a failure. A response without errorcode
                // fails here before either branch runs.
                int errorcode = json.get("errorcode").getAsInt();
                if (errorcode == 0) { //获取成功
                    businessList.clear();
                    ArrayList<Map<String, String>> resultList = UtilString
                            .getListMapByJson(json.get("content").toString());
                    for (int i = 0; i < resultList.size(); i++) {
                        Map<String, String> itemdata = resultList.get(i);
                        businessList.add(itemdata);
                    }
                    // An empty content array sends 1 and shows the empty-state view; one or more
                    // items send 0.
                    if(businessList.size()<=0){
                        handler.sendEmptyMessage(1);
                    }else handler.sendEmptyMessage(0);
                    mAdapterBusinessList.notifyDataSetChanged();

                    if (loadManager != null) {
                        loadManager.hideProgressBar();
                    }
                    // The handler's message is queued. When this callback runs on the UI thread,
                    // the message is handled after this line, so for an empty result message 1
                    // still hides the frame.
                    mPtrFrame.setVisibility(View.VISIBLE);
                    mPtrFrame.refreshComplete();

                } else {
                    Tools.showToast(getApplicationContext(), "获取业务列表失败");
                    // The list stays shown, so a pull can try again.
                    mPtrFrame.setVisibility(View.VISIBLE);
                    mPtrFrame.refreshComplete();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A transport failure leaves the previous list contents untouched and only ends
                // the refresh.
                Tools.showToast(getApplicationContext(), "获取业务列表失败");
                mPtrFrame.setVisibility(View.VISIBLE);
                mPtrFrame.refreshComplete();
            }
        });
    }

    @Override
    public void onBackPressed() {
        //设置dialog、提示框
        showFinishDialog();
    }
    /**
     *退出账户
     */
    private void showFinishDialog() {

        // Cancel has no listener, so it only closes the dialog; only the confirm button finishes
        // the activity.
        new WarmTipsDialog(this).setTitleText("是否要退出登录？").setCancel("取消",null).
                setConfirm("退出", new WarmTipsDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(WarmTipsDialog sDialog) {
                        finish();
                    }
                }).show();
    }

}
