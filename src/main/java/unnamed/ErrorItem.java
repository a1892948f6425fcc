/*
 * List row that shows a message in the list_error layout, refilling a recycled view when the
 * adapter passes one, and attaches either a listener or none.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welretix.digitalcallrecorder.R;

/**
 * An error row of the recordings list, e.g. a missing permission; a click runs the listener, if
 * any (for instance to request the permission).
 */
public final class ErrorItem implements ListItem
{
    private final String message;
    private final View.OnClickListener listener;

    public ErrorItem(String message, View.OnClickListener listener)
    {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public int getViewType()
    {
        // With ERROR = 2 this gives view type 1, so the adapter hands this row only recycled error
        // views.
        return ListViewTypes.ViewType.ERROR - 1;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView)
    {
        View view = convertView;
        if (view == null)
        {
            view = inflater.inflate(R.layout.list_error, null);
        }
        ((TextView) view.findViewById(R.id.errorText)).setText(message);
        // A recycled view may still hold another error's listener.
        view.setOnClickListener(listener);
        // setOnClickListener(null) does not clear clickability, so it is reset here; otherwise a
        // recycled row that once had a listener would still take clicks.
        view.setClickable(listener != null);
        return view;
    }
}
