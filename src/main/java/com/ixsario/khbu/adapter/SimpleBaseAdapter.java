/*
 * Base list adapter over a typed backing list. getCount and getItem read this list, and each
 * mutator changes it and then calls notifyDataSetChanged.
 */
package com.ixsario.khbu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SimpleBaseAdapter<T> extends BaseAdapter {
    public Context context;
    public List<T> allList = new ArrayList<>();

    public List<T> getAllList() {
        return allList;
    }

    public SimpleBaseAdapter(Context context, List<T> allList) {
        this.context = context;
        this.allList = allList;
    }


    public void addAll(List<T> data){
        // Swaps in the caller's list object instead of copying it, so later changes to that list
        // show through the adapter.
        this.allList = data;
        notifyDataSetChanged();
    }
    public void addList(List<T> data){
        this.allList.addAll(data);
        notifyDataSetChanged();
    }
    public void deletItem(int index){
        this.allList.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return allList.size();
    }

    @Override
    public T getItem(int i) {
        return allList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so an item's id shifts when earlier items are removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The adapters in this document override this; the base class supplies no row view.
        return null;
    }
}
