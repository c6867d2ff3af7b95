/*
 * List adapter showing file names, each row backed by a HashMap that holds the name, a click state
 * and a drawable id under the keys in mapKey. updateItemSelect toggles one row's mark and image.
 * setDeleteModel switches delete mode, which shows the mark image on every row and clears all
 * marks when switched on. removeFile deletes the .xml file of every marked name from
 * DCIM/Doodle/XML on external storage and drops those rows from the list.
 */
package com.rendadex.voidmicrobt.View;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendadex.voidmicrobt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class VMMyListAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * Rows are held by reference, so updateList and removeFile change the list the caller passed
     * in.
     */
    private ArrayList<HashMap<String, Object>> list = null;
    private LayoutInflater layoutInflater = null;


    //删除标志，初始禁止删除
    private boolean Delete = false;
    //HashMap的键名(key)
    public static final String mapKey[] = {
            "item_text",
            "select",
            "image_select"
    };

    public VMMyListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        super();
        this.context = context;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.e("getView", "getView");
        ViewHolder viewHolder = new ViewHolder();

        //在新建item时执行
        if (convertView == null) {
            Log.e("getView", "获取每个item的布局");
            convertView = layoutInflater.inflate(R.layout.vm_xml_list_item, null);

            // 创建新的Holder
            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //根据HashMap里面的字段来设置VIEW内容
        viewHolder.itemText.setText((String) list.get(position).get(mapKey[0]));//获取对应键名mapKey[0]的文件名

        //根据 HashMap中的SELECT内容设置来设置初始SELECT界面，false为不选中
        viewHolder.imgView_select.setBackgroundResource((int) list.get(position).get(mapKey[2]));
        // The mark image is hidden outside delete mode and shown in it, whatever the row's state.
        if (!Delete) {
            if (viewHolder.imgView_select.getVisibility() == ImageView.VISIBLE) {
                viewHolder.imgView_select.setVisibility(ImageView.GONE);
            }
        } else {
            if (viewHolder.imgView_select.getVisibility() == ImageView.GONE) {
                viewHolder.imgView_select.setVisibility(ImageView.VISIBLE);
            }
        }
        return convertView;
    }

    class ViewHolder{
        public TextView itemText = null;
        public ImageView imgView_select = null;

        public ViewHolder(View view){
            Log.e("ViewHolder","ViewHolder");
            itemText = view.findViewById(R.id.xml_list_item_text);
            imgView_select = view.findViewById(R.id.xml_list_item_image);
        }
        public ViewHolder(){
        }
    }


    class ImageListener implements View.OnClickListener {
        private int position = 0;

        public ImageListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
        }
    }

    //增添数据时调用
    public void updateList(List<String> strings) {
        if (list != null) {
            // Replaces all rows; each new name starts unmarked.
            list.clear();
        }
        for (int i = 0; i < strings.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(mapKey[0], strings.get(i));
            map.put(mapKey[1], "unClick");
            map.put(mapKey[2], R.mipmap.unselect);
            list.add(map);
        }
        notifyDataSetChanged();
    }

    //点击选中后,背景图片切换
    public void updateItemSelect(int pos) {
        HashMap<String, Object> map = list.get(pos);
        // "click" becomes "unClick" with the unselect image; any other state becomes "click" with
        // the selected image.
        if (map.get(mapKey[1]).equals("click")) {
            map.put(mapKey[1], "unClick");
            map.put(mapKey[2], R.mipmap.unselect);
        } else {
            map.put(mapKey[1], "click");
            map.put(mapKey[2], R.mipmap.selected);
        }
        notifyDataSetChanged();
    }

    //Button点击事件引发listview小按键显示
    public void setDeleteModel(boolean Delete) {
        this.Delete = Delete;
        //true时设置image_select为初始图片
        if (Delete == true) {
            for (HashMap<String, Object> map : list) {
                map.put(mapKey[1], "unClick");
                map.put(mapKey[2], R.mipmap.unselect);
            }
        }
        notifyDataSetChanged();
    }

    //检查是否定义为删除状态
    public boolean isDelete() {
        return Delete;
    }

    //返回文件名，由position
    public String getFileName(int pos) {
        // Returns the name as stored under mapKey[0], without the .xml extension that removeFile
        // appends.
        return (String) list.get(pos).get(mapKey[0]);
    }


    //删除数据
    public void removeFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir = new File(dir, "Doodle");
        File xmlDir = new File(dir, "XML");
        File[] files = xmlDir.listFiles();
        ArrayList<HashMap<String, Object>> remove_list = new ArrayList<HashMap<String, Object>>();
        // Marked rows are collected first and removed after the loop, because removing from list
        // while its iterator is open would throw ConcurrentModificationException.
        Iterator<HashMap<String, Object>> it = list.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> map = it.next();
            if (map.get(mapKey[1]).equals("click")) {
                remove_list.add(map);
                for (int i = 0; i < files.length; i++) {
                    // Only the marked entry's own file, <name>.xml, is deleted.
                    if (files[i].isFile() && files[i].getName().equals(map.get(mapKey[0]) + ".xml")) {
                        files[i].delete();
                    }
                }
            }
        }
        for (HashMap<String, Object> map : remove_list) {
            list.remove(map);
        }
    }

}
