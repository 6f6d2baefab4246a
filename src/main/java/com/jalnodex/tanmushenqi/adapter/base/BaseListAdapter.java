/*
 * Generic ListView adapter over a List. Subclasses build each row in createView, and getView then
 * attaches the click and long-click listeners registered per child view id, passing the row view,
 * the clicked child, the position and the item. The mutators change the list and call
 * notifyDataSetChanged, so the list should be changed through them for the view to refresh.
 */
package com.jalnodex.tanmushenqi.adapter.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @功能描述 : ListViw适配器基类
 */
@SuppressLint("UseSparseArrays")
public abstract class BaseListAdapter<E> extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public List<E> items;
    /**
     * Both maps are keyed by child view id and stay null until a listener is registered.
     */
    public Map<Integer, OnItemChildClickListener> clickListeners;
    public Map<Integer, OnItemChildLongClickListener> longClickListeners;

    /**
     * Keeps the caller's list by reference rather than copying it, and replaces null with an empty
     * list.
     */
    public BaseListAdapter(Context context, List<E> items) {
        this.context = context;
        if (items != null)
            this.items = items;
        else
            this.items = new ArrayList<E>();
        this.inflater = LayoutInflater.from(context);
    }

    abstract public View createView(int position, View convertView, ViewGroup parent);

    /**
     * Runs on every getView, so a recycled row view gets listeners bound to its current position
     * and item. Ids not present in this row's layout are skipped.
     */
    private void bindClickListeners(final View itemView, final Integer position, final Object item) {
        if (clickListeners != null) {
            for (Integer viewId : clickListeners.keySet()) {
                final View view = itemView.findViewById(viewId);
                final OnItemChildClickListener listener = clickListeners.get(viewId);
                if (view != null && listener != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickView) {
                            listener.onItemChildClick(itemView, clickView, position, item);
                        }
                    });
                }
            }
        }
    }

    private void bindLongClickListeners(final View itemView, final Integer position, final Object item) {
        if (longClickListeners != null) {
            for (Integer viewId : longClickListeners.keySet()) {
                final View view = itemView.findViewById(viewId);
                final OnItemChildLongClickListener listener = longClickListeners.get(viewId);
                if (view != null && listener != null) {
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View clickView) {
                            listener.onItemChildLongClick(itemView, clickView, position, item);
                            // Returning false leaves the long click unconsumed, so a normal click
                            // can still follow it.
                            return false;
                        }
                    });
                }
            }
        }
    }

    /**
     * 添加一条记录
     */
    public void addItem(int location, E item) {
        if (items != null) {
            items.add(location, item);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 添加多条记录
     */
    public void addItems(List<E> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 获取集合数据
     */
    public List<E> getItems() {
        return items;
    }

    /**
     * 移除一条记录
     */
    public void removeItem(int position) {
        // Positions at or past the end are ignored; for example, removeItem(5) on a 5-item list
        // does nothing.
        if (items.size() > position) {
            items.remove(position);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across inserts or removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = createView(position, convertView, parent);
        // Listeners are bound after createView because they are looked up inside the row view it
        // returns.
        this.bindClickListeners(itemView, position, items.get(position));
        this.bindLongClickListeners(itemView, position, items.get(position));

        return itemView;
    }

    /**
     * 修改一条记录
     */
    public void setItem(int position, E item) {
        // A null item is ignored and the list is left as it was.
        if (item != null) {
            items.set(position, item);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 重置所有记录
     */
    public void setItems(List<E> newItems) {
        // Replaces the list reference; the old list is no longer touched by the adapter.
        if (newItems != null)
            this.items = newItems;
        else
            this.items = new ArrayList<E>();
        this.notifyDataSetChanged();
    }

    /**
     * 绑定item事件 viewId itemView中的子view ID listener 监听事件
     */
    public void setOnItemChildClickListener(Integer viewId,
                                            OnItemChildClickListener listener) {
        if (clickListeners == null)
            clickListeners = new HashMap<Integer, OnItemChildClickListener>();

        // Registering again for the same view id replaces the earlier listener.
        clickListeners.put(viewId, listener);
    }

    /**
     * item子控件事件 主要用于item中子view的点击事件
     */
    public interface OnItemChildClickListener {

        void onItemChildClick(View view, View v, Integer position, Object item);

    }

    public interface OnItemChildLongClickListener {

        void onItemChildLongClick(View view, View v, Integer position, Object item);

    }
}
