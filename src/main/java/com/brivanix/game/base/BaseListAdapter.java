/*
 * A RecyclerView adapter over the items list. Subclasses provide inflateHolder, and binding hands
 * each item to ItemHolder.setData. Every mutator changes items and then sends the matching notify
 * call, so positions shown by the view stay in step with the list.
 */
package com.brivanix.game.base;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter {
    protected final ArrayList<T> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createHolder, which returns
        // ItemHolder<T>.
        bindItem((ItemHolder<T>) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @NonNull
    public ItemHolder<T> createHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
    }

    protected abstract ItemHolder<T> inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    public void bindItem(@NonNull ItemHolder<T> holder, int position) {
        // A position past the end is skipped, and the holder keeps its earlier data.
        if (position < items.size()) {
            holder.setData(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void add(T item) {
        int position = items.size();
        items.add(item);
        notifyItemInserted(position);
    }

    /**
     * An index past the end is clamped: with 3 items, index 7 inserts at 3. A negative index makes
     * add throw.
     */
    public void insert(T item, int index) {
        int count = items.size();
        if (index >= count) {
            index = count;
        }
        items.add(index, item);
        notifyItemInserted(index);
    }

    public void addAll(List<T> list) {
        if (list != null) {
            int count = list.size();
            if (count > 0) {
                int start = items.size();
                items.addAll(list);
                notifyItemRangeInserted(start, count);
            }
        }
    }

    /**
     * A null list just clears the adapter; a full refresh is sent either way.
     */
    public void replaceAll(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void removeAt(int index) {
        // Only the upper bound is checked, so a negative index makes remove throw.
        if (index < items.size()) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void remove(T item) {
        // Matching uses equals, and only the first equal item is removed or replaced.
        int index = items.indexOf(item);
        if (index != -1) {
            removeAt(index);
        }
    }

    public void update(T item) {
        int index = items.indexOf(item);
        if (index != -1) {
            items.set(index, item);
            notifyItemChanged(index);
        }
    }

    public T getItem(int index) {
        // Returns null, rather than throwing, for any index outside the list.
        return (index >= 0 && index < items.size()) ? (items.get(index)) : null;
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }
}
