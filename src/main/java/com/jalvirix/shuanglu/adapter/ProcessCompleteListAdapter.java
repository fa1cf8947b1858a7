/*
 * Lists records from string maps, showing productname, tradeno and createdtime, and a Chinese
 * status label mapped from the status code. Child views are looked up by name through LoadResId on
 * every bind.
 */
package com.jalvirix.shuanglu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvirix.shuanglu.utils.LoadResId;

import java.util.List;
import java.util.Map;

public class ProcessCompleteListAdapter extends BasicAdapter {
    private Context context;
    // 资源ID加载
    private LoadResId loadResId;

    public ProcessCompleteListAdapter(Context context, List dataList) {
        super(context, dataList);
        loadResId = new LoadResId(context);
        this.context = context;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(loadResId.getLayoutId("adapter_process_complete_item"), null);
        }
        Map<String, String> item = (Map<String, String>) mDataList.get(position);
        TextView mTvProductName = ViewHolder.get(convertView, loadResId.getId("tv_product_name"));
        TextView mTvState = ViewHolder.get(convertView, loadResId.getId("tv_state"));
        TextView mTvTradeno = ViewHolder.get(convertView, loadResId.getId("tv_tradeno"));
        TextView mTvTransactDate = ViewHolder.get(convertView, loadResId.getId("tv_transact_date"));

        mTvProductName.setText(item.get("productname"));
        // Status codes map as follows: 0 success, 1 cancelled, 2 and 3 both under review, 4
        // awaiting review. For example, status "3" shows 在审核. Any other value, or a missing key,
        // sets no text, so the view keeps what it showed before; on a recycled row that is the
        // previous item's label.
        if ("0".equals(item.get("status"))) {
            mTvState.setText("成功");
        } else if ("1".equals(item.get("status"))) {
            mTvState.setText("取消");
        }else if ("2".equals(item.get("status"))) {
            mTvState.setText("在审核");
        }else if ("3".equals(item.get("status"))) {
            mTvState.setText("在审核");
        }else if ("4".equals(item.get("status"))) {
            mTvState.setText("待审核");
        }
        mTvTradeno.setText(item.get("tradeno"));
        mTvTransactDate.setText(item.get("createdtime"));
        return convertView;

    }


}
