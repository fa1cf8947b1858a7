/*
 * Base for list adapters that read their items either from a List or from a JSONArray, with
 * subclasses supplying getView. The list takes priority: count and items come from mDataList
 * whenever it is non-null, and from the JSONArray only otherwise.
 */
package com.jalvirix.shuanglu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BasicAdapter extends BaseAdapter {
    protected List mDataList;
    protected Context mContext;
    protected LayoutInflater mInflater;
    private JSONArray mJsonArray;


    /**
     * A null list becomes an empty one. This constructor leaves mJsonArray null, so mDataList is
     * the only source.
     */
    public BasicAdapter(Context context, List dataList) {
        this.mContext = context;
        this.mDataList = dataList == null ? new ArrayList() : dataList;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Leaves mDataList null, so getCount and getItem fall through to the JSON array. A null array
     * is replaced by an empty one.
     */
    public BasicAdapter(Context context, JSONArray jsonArray) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mJsonArray = jsonArray == null ? new JSONArray() : jsonArray;
    }


    public List getmDataList() {
        return mDataList;
    }

    public void setmDataList(List mDataList) {
        this.mDataList = mDataList;
    }

    public JSONArray getJsonArrayData() {
        return mJsonArray;
    }

    public void setJsonArrayData(JSONArray arrayData) {
        this.mJsonArray = arrayData == null ? new JSONArray() : arrayData;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {

        if (mDataList != null) {
            return mDataList.get(position);
        } else {
            // If the JSON lookup throws JSONException, the exception is dropped and null is
            // returned.
            try {
                return mJsonArray.get(position);
            } catch (JSONException e) {
            }
        }

        return null;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }
}
