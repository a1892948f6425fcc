/*
 * List row that shows a text in the list_header layout and refills a recycled view when given one;
 * only headers built with a listener react to clicks.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welretix.digitalcallrecorder.R;

/**
 * A section row of the recordings list: a day label, or the "shown / total" count, which opens
 * the list-size picker when clicked.
 */
public final class HeaderItem implements ListItem
{
    private final String text;
    private final View.OnClickListener listener;

    public HeaderItem(String text)
    {
        // Day headers use this form and stay unclickable.
        this(text, null);
    }

    public HeaderItem(String text, View.OnClickListener listener)
    {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public int getViewType()
    {
        // HEADER = 1 gives view type 0.
        return ListViewTypes.ViewType.HEADER - 1;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView)
    {
        View view = convertView;
        if (view == null)
        {
            view = inflater.inflate(R.layout.list_header, null);
        }
        ((TextView) view.findViewById(R.id.headerText)).setText(text);
        // A recycled view may still hold another header's listener.
        view.setOnClickListener(listener);
        // Clears the clickability left by a recycled count header, since setting a null listener
        // alone does not clear it.
        view.setClickable(listener != null);
        return view;
    }
}
