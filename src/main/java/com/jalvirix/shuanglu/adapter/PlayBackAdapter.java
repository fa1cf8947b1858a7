/*
 * List adapter that treats each item as a file path and shows that file's name and last-modified
 * time, reusing row views and their cached children.
 */
package com.jalvirix.shuanglu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvirix.shuanglu.utils.LoadResId;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 回看列表：按列表顺序显示录像的文件名和时间
 */
public class PlayBackAdapter extends BasicAdapter {
    private LoadResId loadResId;

    public PlayBackAdapter(Context context, ArrayList<String> paths) {
        super(context, paths);
        loadResId = new LoadResId(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(loadResId.getLayoutId("item_play_back"), null);
        }
        // Items must be String paths; any other type makes this cast throw.
        File file = new File((String) mDataList.get(position));
        TextView tvFileName = ViewHolder.get(convertView, loadResId.getId("tv_file_name"));
        TextView tvFileTime = ViewHolder.get(convertView, loadResId.getId("tv_file_time"));
        tvFileName.setText(file.getName());
        // lastModified returns 0 for a missing file, which formats as the start of the epoch in
        // the device time zone.
        tvFileTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(file.lastModified())));
        return convertView;
    }
}
