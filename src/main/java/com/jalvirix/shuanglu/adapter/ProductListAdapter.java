/*
 * Renders product rows from a list of string maps: a title from name, and a picture whose URL is
 * StringManager.apiUrlPic plus /v1/client/viewPic?path= plus the item's picurl. It matches the
 * business list adapter except for the row layout, adapter_product_list_item.
 */
package com.jalvirix.shuanglu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.LoadResId;
import com.jalvirix.shuanglu.utils.StringManager;

import java.util.List;
import java.util.Map;

public class ProductListAdapter extends BasicAdapter {
    private Context context;
    // 资源ID加载
    private LoadResId loadResId;

    public ProductListAdapter(Context context, List dataList) {
        super(context, dataList);
        loadResId = new LoadResId(context);
        this.context = context;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(loadResId.getLayoutId("adapter_product_list_item"), null);
        }
        // Elements must be Maps. The generic cast is unchecked, so a non-String value fails only
        // later, when it is read as text.
        Map<String, String> item = (Map<String, String>) mDataList.get(position);
        ImageView image = ViewHolder.get(convertView, loadResId.getId("image"));
        TextView serviceTitle = ViewHolder.get(convertView, loadResId.getId("serviceTitle"));
        OkHttpUtils.loadImg(context, StringManager.apiUrlPic + "/v1/client/viewPic?path=" + item.get("picurl"), image, loadResId.getDrawableId("iv_loading_fail"));
        serviceTitle.setText(item.get("name"));
        return convertView;

    }


}
