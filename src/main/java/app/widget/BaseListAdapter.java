/*
 * Abstract ListView adapter that shows an ArrayList of items using one row layout. getView gets a
 * ViewHolder, reusing the one stored in a recycled row's tag or inflating a new row, and then
 * passes the holder and its item to the subclass's convert. The holder caches child views by id,
 * so each row view searches its children for a given id only once.
 */
package app.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    public ArrayList<T> items;
    public int layoutId;

    public BaseListAdapter(ArrayList<T> items, int layoutId) {
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getItem and getView are not asked for any position.
        return items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = ViewHolder.get(parent.getContext(), convertView, parent, layoutId, position);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, T item);


    public static class ViewHolder {
        public SparseArray<View> views;
        public View convertView;
        public int position;

        public ViewHolder(Context context, ViewGroup parent, int layoutId) {
            this.views = new SparseArray<View>();
            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            // The tag is what get later uses to recover this holder from a recycled row.
            view.setTag(this);
            this.convertView = view;
        }

        public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId,
                              int position) {
            ViewHolder holder = null;
            // A recycled view has to be a row inflated by this class, because its tag is cast back
            // to ViewHolder.
            if (convertView == null) {
                holder = new ViewHolder(context, parent, layoutId);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.convertView = convertView;
            }
            // Updated on every bind, because a recycled holder still holds the position of the row
            // it showed before.
            holder.position = position;
            return holder;
        }

        public View getConvertView() {
            return convertView;
        }

        /**
         * The cast is unchecked, so the caller picks T, and a wrong type fails with
         * ClassCastException where the result is used. An id that is not found caches null, so the
         * lookup runs again next time.
         */
        public <T extends View> T findView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = convertView.findViewById(viewId);
                views.put(viewId, view);
            }
            return (T) view;
        }

        /**
         * Views that are not TextViews are skipped without error; it returns this so calls can be
         * chained.
         */
        public ViewHolder setText(int viewId, CharSequence text) {
            View view = findView(viewId);
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }
    }
}
