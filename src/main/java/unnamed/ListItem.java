package unnamed;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of the recordings list: a record, a day or count header, or an error.
 */
public interface ListItem
{
    /**
     * The row's view type for ListViewTypes: its ListViewTypes constant minus one.
     */
    int getViewType();

    /**
     * The row's view, filled in. convertView is a recycled view of the same type, or null.
     */
    View getView(LayoutInflater inflater, View convertView);
}
