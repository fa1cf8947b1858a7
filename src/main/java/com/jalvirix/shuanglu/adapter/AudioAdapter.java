/*
 * Shows a list of audio files, one row per File with its name and a play button, and passes play
 * clicks back to the caller through PlayLisener. Layout and view ids are resolved by name at run
 * time through LoadResId. Each row's child views are cached in a ViewHolder stored as the row's
 * tag, so recycled rows skip the findViewById calls. updateList swaps in a new list and redraws.
 */
package com.jalvirix.shuanglu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalvirix.shuanglu.utils.LoadResId;

import java.io.File;
import java.util.List;

/**
 * @类说明：录音列表适配器
 */
public class AudioAdapter extends BaseAdapter {

    // 对列表项控件进行缓存
    static final class ViewHolder {

        /**
         * 名称
         */
        public TextView name;
        /**
         * 播放
         */
        public Button playBtn;
    }

    /**
     * 资源ID加载类
     */
    private LoadResId loadResId;
    /**
     * 布局填充器
     */
    private LayoutInflater inflater;
    /**
     * 填充数据
     */
    private List<File> data;
    /**
     * 播放监听
     */
    private PlayLisener listener;

    /**
     * The list is kept by reference, not copied. The listener is called on every play click, so it
     * must not be null.
     */
    public AudioAdapter(Context context, List<File> list, PlayLisener listener) {
        this.inflater = LayoutInflater.from(context);
        this.data = list;
        this.listener = listener;
        loadResId  = new LoadResId(context);
    }

    /**
     * Replaces the backing list and notifies the view, so the rows are rebuilt from the new files.
     */
    public void updateList(List<File> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public File getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(loadResId.getLayoutId("audio_item"), parent, false);
            viewHolder.name = (TextView) convertView.findViewById(loadResId.getId("nameTitle"));
            viewHolder.playBtn = (Button) convertView.findViewById(loadResId.getId("play"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final File file = getItem(position);
        viewHolder.name.setText(file.getName());
        // The click listener is set on every bind, not only when the row is inflated. A recycled
        // row must report the file and position of the item it now shows.
        viewHolder.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, file, position);
            }
        });
        return convertView;

    }

    /**
     * 播放录音监听接口
     */
    public interface PlayLisener {
        public void onClick(View v, File file, int position);
    }

}
