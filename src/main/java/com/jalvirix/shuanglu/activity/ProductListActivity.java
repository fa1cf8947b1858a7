/*
 * Shows a grid of products parsed from the "productset" JSON string in the launching intent. A tap
 * builds an intent for ProductDetailActivity and then asks the server for that product's page
 * data. If the reply names a zip file with a usable url, the zip is downloaded under a progress
 * dialog before the detail screen opens; otherwise the detail screen opens at once. MyApp gets the
 * hasZip flag and, after a download, the ppt detail for later screens. mintent is built in the
 * click handler and started later by the network and download callbacks, so it must be set before
 * listProductPage runs.
 */
package com.jalvirix.shuanglu.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.soltetra.anychat.pptcontrol.AnyChatDownload;
import com.soltetra.anychat.pptcontrol.DowloadBean;
import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.adapter.ProductListAdapter;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.SerializableMap;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;

import java.util.ArrayList;
import java.util.Map;

import net.talravan.android.lib.basic.tool.UtilString;

public class ProductListActivity extends BaseActivity {

    private GridView mGvProduct;

    /**
     * Rebuilt on every tap and read later by the asynchronous callbacks, which start whichever
     * intent was built last.
     */
    private Intent mintent;
    /**
     * Same list instance the adapter was built over; initData fills it and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<Map<String, String>> productList = new ArrayList<>();
    private ProductListAdapter mAdapterProductList;
    private String productset;
    private String currentBusinessid;
    private Handler handler;
    private Dialog loadView;
    private ProgressBar downbar;
    private String savepath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity("选择产品",
                2,
                0,
                loadResId.getLayoutId("c_view_bar_title"),
                loadResId.getLayoutId("activity_product_list"));
        // Base folder on external storage; each product's zip is saved under a subfolder named by
        // its product number.
        savepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XXXX";
        Bundle bundle = getIntent().getExtras();
        // Without extras, both productset and currentBusinessid stay null.
        if (bundle != null) {
            productset = bundle.getString("productset");
            currentBusinessid = bundle.getString("currentBusinessid");
        }
        // initView must run first, because initData sets the adapter on the mGvProduct that
        // initView finds.
        initView();
        initData();
    }

    private void initView() {
        mGvProduct = (GridView) findViewById(loadResId.getId("gv_product"));
        mGvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Wraps the tapped row so it can travel in the Bundle under the key itemData.
                SerializableMap mmap = new SerializableMap();
                mmap.setMap(productList.get(position));
                mintent = new Intent(
                        ProductListActivity.this,
                        ProductDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("itemData", mmap);
                mintent.putExtras(bundle);
                mintent.putExtra("currentBusinessid", currentBusinessid);
                // The productnumber of the adapter's item at this position picks the product whose
                // pages are requested.
                Map<String, String> itemData = (Map<String, String>) mGvProduct.getAdapter().getItem(position);
                listProductPage(itemData.get("productnumber"));
            }
        });
        // Both the grid and the no-data view start hidden, and the handler in initData reveals one
        // of them.
        findViewById(loadResId.getId("ll_business_no_data")).setVisibility(View.GONE);
        findViewById(loadResId.getId("gv_product")).setVisibility(View.GONE);
    }

    private void listProductPage(final String productnumber) {
        OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();
        // For example, productnumber P01 gives api_listProductPage + "?productnumber=P01".
        String url = StringManager.api_listProductPage + "?productnumber=" + productnumber;
        okHttpUtils.get(url, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject t) {
                // errorcode 0 means success; any other code, and a transport failure in onFailure,
                // show the same failure toast.
                if (t.get("errorcode").getAsInt() == 0) {
                    // Expects content, then rows[0], then zipfiles. A product without page rows
                    // gets the failure toast.
                    ArrayList<Map<String, String>> listMapByJson = UtilString.getListMapByJson(t.get("content").toString());
                    ArrayList<Map<String, String>> rowsData = UtilString.getListMapByJson(listMapByJson.get(0).get("rows"));
                    if (rowsData.isEmpty()) {
                        Tools.showToast(getApplicationContext(), "查询产品信息失败");
                        return;
                    }
                    // Only the first page row's zipfiles are read, and downloadZip uses only the
                    // first entry of that list.
                    ArrayList<Map<String, String>> Ppt_new_Datas = UtilString.getListMapByJson(rowsData.get(0).get("zipfiles"));
                    if (Ppt_new_Datas.size() > 0) {
                        // A zip is fetched only while MyApp.isLogin is true; otherwise a reconnect
                        // toast is shown and the detail screen does not open.
                        if (MyApp.isLogin) {
                            downloadZip(productnumber, Ppt_new_Datas);
                        } else {

                            Tools.showToast(getApplicationContext(), "网络不稳定，正在努力重连，请稍后重试。");
                        }
                    } else {
                        // No zip entries: the flag is cleared and the detail screen opens with no
                        // download.
                        MyApp myApp = (MyApp) getApplication();
                        myApp.setHasZip(false);
                        startActivity(mintent);
                    }
                } else {
                    Tools.showToast(getApplicationContext(), "查询产品信息失败");
                }
            }

            @Override
            public void onFailure(Exception e) {
                Tools.showToast(getApplicationContext(), "查询产品信息失败");
            }
        });
    }

    private void downloadZip(String pptnum, ArrayList<Map<String, String>> Ppt_new_Datas) {
        // The url, id and md5 all come from the first zip entry.
        String zipUrl = Ppt_new_Datas.get(0).get("url");
        final MyApp myApp = (MyApp) getApplication();
        // An empty url, or the literal text "null", counts as no zip, just like an empty list.
        if (TextUtils.isEmpty(zipUrl) ||
                "null".equals(zipUrl)) {
            myApp.setHasZip(false);
            startActivity(mintent);
        } else {
            // Set before the download starts, so the flag stays true even if onError fires
            // afterwards.
            myApp.setHasZip(true);
            String url = StringManager.api_download + "?path=" + zipUrl;
            url = StringManager.replaceUrl(url);
            // Closes any dialog left from an earlier download so that only one loading dialog is
            // on screen.
            if ((loadView != null)
                    && (loadView.isShowing()))
                loadView.dismiss();

            loadView = new AlertDialog.Builder(ProductListActivity.this).create();
            // The dialog cannot be cancelled by the user, so it closes only in onFinish or
            // onError.
            loadView.setCancelable(false);
            loadView.show();
            // Called after show(), so the custom loading layout replaces the dialog's default
            // content.
            loadView.setContentView(loadResId.getLayoutId("view_load"));
            downbar = (ProgressBar) loadView.findViewById(loadResId.getId("progressBar1"));

            // The target path is savepath + "/" + product number, and the md5 from the reply is
            // passed along with the download url.
            DowloadBean downloadBean = new DowloadBean(Ppt_new_Datas.get(0).get("id"),
                    url, Ppt_new_Datas.get(0).get("md5"), "1", savepath + "/" + pptnum);
            AnyChatDownload mAnyChatDownload = new AnyChatDownload(downloadBean,
                    new AnyChatDownload.AnyChatDownloadEvent() {
                        @Override
                        public void onProgress(int progress) {
                            // The progress value goes straight to the bar in the loading layout.
                            downbar.setProgress(progress);
                        }

                        @Override
                        public void onFinish(String pptDetail) {
                            if ((loadView != null)
                                    && (loadView.isShowing()))
                                loadView.dismiss();
                            // pptDetail is stored on MyApp before the detail screen starts, so
                            // that screen can read it.
                            myApp.setPptDetail(pptDetail);
                            startActivity(mintent);
                        }

                        @Override
                        public void onError(int errorCode) {
                            if ((loadView != null)
                                    && (loadView.isShowing()))
                                loadView.dismiss();
                            // On error the detail screen is not opened; the user stays on the
                            // grid.
                            Tools.showToast(getApplicationContext(), "下载失败");
                        }
                    });
            mAnyChatDownload.start();
        }
    }

    private void initData() {
        // The adapter holds productList itself, so rows added to the list show after
        // notifyDataSetChanged.
        mAdapterProductList = new ProductListAdapter(
                this,
                productList);

        mGvProduct.setAdapter(mAdapterProductList);

        // Message 0 shows the grid and hides the no-data view; message 1 does the reverse, and any
        // other value changes nothing.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        findViewById(loadResId.getId("gv_product")).setVisibility(View.VISIBLE);
                        findViewById(loadResId.getId("ll_business_no_data")).setVisibility(View.GONE);
                        break;
                    case 1:
                        findViewById(loadResId.getId("gv_product")).setVisibility(View.GONE);
                        findViewById(loadResId.getId("ll_business_no_data")).setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Each map parsed from the productset JSON becomes one grid item, in the same order.
        ArrayList<Map<String, String>> listMapByProductJson = UtilString.getListMapByJson(productset);
        for (int i = 0; i < listMapByProductJson.size(); i++) {
            Map<String, String> itemdata = listMapByProductJson.get(i);
            productList.add(itemdata);
        }
        // An empty list sends 1, which shows the no-data view; any items send 0, which shows the
        // grid.
        if (productList.size() <= 0) {
            handler.sendEmptyMessage(1);
        } else {
            handler.sendEmptyMessage(0);
        }
        mAdapterProductList.notifyDataSetChanged();
    }
}
