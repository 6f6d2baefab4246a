/*
 * Caches child view lookups in a SparseArray kept as the parent view's tag, so repeated findView
 * calls for the same id skip findViewById. The parent's tag must not be used for anything else.
 */
package com.jalnodex.tanmushenqi.adapter.base;

import android.util.SparseArray;
import android.view.View;

/**
 * 主要用于findviewbyid() 加速
 */
public class ViewHolder {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        // A null lookup is stored as null, so ids missing from the layout are searched again on
        // every call.
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
