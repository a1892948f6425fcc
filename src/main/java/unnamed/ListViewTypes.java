/*
 * Adapter over a list of ListItem rows that leaves the view type and view creation to each row.
 * Types are the ViewType constants minus one, so they run from 0 to 2. setItems swaps the whole
 * list and notifies the ListView.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The recordings list's adapter: each ListItem draws its own row. Only record rows are enabled,
 * so header and error rows can be neither clicked nor checked.
 */
public class ListViewTypes extends BaseAdapter
{
    /**
     * Row kinds, counted from 1; a row's view type is its constant minus one, so the largest
     * constant is the number of view types.
     */
    public static final class ViewType
    {
        public static final int HEADER = 1;
        public static final int ERROR = 2;
        public static final int RECORD = 3;
    }

    public static final class Recording
    {
        public static final int VIEW_TYPE = ViewType.RECORD;
    }

    private final LayoutInflater inflater;
    /**
     * Null until setItems is called, and treated as an empty list.
     */
    private List<ListItem> items;

    public ListViewTypes(Context context)
    {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Shows the given rows; null empties the list.
     */
    public void setItems(List<ListItem> items)
    {
        // Makes the ListView call getCount and getView again for the new rows.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public ListItem getItem(int position)
    {
        // Throws for a position outside the list; the ListView passes positions below getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).getViewType();
    }

    @Override
    public int getViewTypeCount()
    {
        // RECORD is the largest constant, so it equals the number of types: 3.
        return ViewType.RECORD;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Record rows have type RECORD - 1 = 2; headers (type 0) and errors (type 1) are disabled.
        return getItemViewType(position) == ViewType.RECORD - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Each row inflates or refills its own view; the ListView only passes a convertView of the
        // row's own type.
        return getItem(position).getView(inflater, convertView);
    }

    /**
     * The recording of a record row; the row must be one.
     */
    public RecordingFile getListItem(int position)
    {
        return ((RecordingItemView) getItem(position)).recording;
    }
}
