/*
 * Binds one RecordingFile to a reusable list row. getView inflates a row, or reuses one passed
 * back in, caching its child views in a ViewHolder kept as the row's tag. It then writes every
 * displayed field from recording.info: texts, new and lock markers, call-type icon, a name picked
 * by fallback, and a circular contact photo that opens the contact when tapped. Because rows are
 * recycled, each visual property is set on every call rather than only when it differs.
 */
package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class RecordingItemView implements ListItem
{
    /**
     * Read on every getView call and by the photo click listener, so a later reassignment changes
     * what both show.
     */
    public RecordingFile recording = null;
    /**
     * Overwritten on each getView call, so it refers to the holder of the row bound most recently.
     */
    private ViewHolder holder;

    public RecordingItemView(final RecordingFile val)
    {
        recording = val;
    }

    @Override
    public final int getViewType()
    {
        // One less than the Recording constant, e.g. a constant of 1 yields view type 0.
        return ListViewTypes.Recording.VIEW_TYPE - 1;
    }


    public static final class ViewHolder
    {
        public ImageView contactPhoto;
        TextView nameView;
        TextView dateTimeView;
        TextView lengthView;
        TextView durationView;
        TextView commentView;
        TextView newView;
        ImageView lockIcon;
        ImageView typeIcon;
    }


    //ListItem

    @Override
    public final View getView(final LayoutInflater inflater, View rowView)
    {
        if(rowView == null)
        {
            // Inflating with a null parent means layout params on the XML root are not applied
            // against any parent.
            rowView = inflater.inflate(R.layout.list_item, null);
            // cache view fields into the holder class
            holder = new ViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.textName);
            holder.newView = (TextView) rowView.findViewById(R.id.textNew);
            holder.dateTimeView = (TextView) rowView.findViewById(R.id.textDateTime);
            holder.lengthView = (TextView) rowView.findViewById(R.id.textLength);
            holder.durationView = (TextView) rowView.findViewById(R.id.textDuration);
            holder.commentView = (TextView) rowView.findViewById(R.id.comment);
            holder.contactPhoto = (ImageView) rowView.findViewById(R.id.badge);
            holder.lockIcon = (ImageView) rowView.findViewById(R.id.lock);
            holder.typeIcon = (ImageView) rowView.findViewById(R.id.imageType);

            // store the holder with the view
            rowView.setTag(holder);
        }
        else
        {
            // reuse holder pattern
            holder = (ViewHolder) rowView.getTag();
        }
        // The else branch assumes the passed row came from this method; any other tag would throw
        // ClassCastException.
        holder.dateTimeView.setText(recording.info.dateTime);
        holder.lengthView.setText(recording.info.length);
        holder.durationView.setText(recording.info.elapsedText);
        // A type neither incoming nor outgoing shows no icon.
        holder.typeIcon.setBackgroundResource(0);
        if(recording.info.callType != null && recording.info.callType.equals(DsUtils.getString(R.string.RECTYPE_IN)))
        {
            holder.typeIcon.setBackgroundResource(R.drawable.ic_call_received_black_24dp_alpha);
        }
        // Not an else-if, so if both type strings were equal the outgoing icon would win.
        if(recording.info.callType != null && recording.info.callType.equals(DsUtils.getString(R.string.RECTYPE_OUT)))
        {
            holder.typeIcon.setBackgroundResource(R.drawable.ic_call_made_black_24dp_alpha);
        }
        holder.commentView.setText(recording.info.comment);
        if(recording.info.isNew)
        {
            holder.newView.setVisibility(View.VISIBLE);
            holder.newView.setText(DsUtils.getString(R.string.nnew) + " ");
        }
        else
        {
            holder.newView.setVisibility(View.GONE);
        }
        if(recording.info.isLocked)
        {
            holder.lockIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.lockIcon.setVisibility(View.GONE);
        }

        // Fallback order: contact name, then phone number, then the platform unknown-name string;
        // a number of "0" or equal to the empty-number string counts as unknown.
        if((recording.info.contactName != null && !recording.info.contactName.isEmpty()))
        {
            holder.nameView.setText(recording.info.contactName);
        }
        else if((recording.info.phoneNumber != null && !recording.info.phoneNumber.equals("0")) && !recording.info.phoneNumber.equals(App.getAppContext().getString(android.R.string.emptyPhoneNumber)))
        {
            // An empty number passes the outer test, so "" shows the empty-number string while "0"
            // shows unknown.
            if(!recording.info.phoneNumber.isEmpty())
            {
                holder.nameView.setText(recording.info.phoneNumber);
            }
            else
            {
                holder.nameView.setText(android.R.string.emptyPhoneNumber);
            }
        }
        else
        {
            holder.nameView.setText(android.R.string.unknownName);
        }

        // contactId must be non-null here; only an empty id skips the photo load and click
        // handler.
        if(!recording.info.contactId.isEmpty())
        {
            Picasso pico = Picasso.with(App.getAppContext());
            RequestCreator picassoRef;
            // A missing or empty photo URI loads the default contact drawable through Picasso
            // instead.
            if(recording.info.photoUri != null && !recording.info.photoUri.isEmpty())
            {
                picassoRef = pico.load(recording.info.photoUri);
            }
            else
            {
                picassoRef = pico.load(R.drawable.ic_contact);
            }
            // Picasso's centerCrop needs a resize first; the image is cropped to a square of
            // getIconSize() on each side.
            picassoRef.centerCrop().resize(DsUtils.getIconSize(), DsUtils.getIconSize()).transform(new CircleTransform()).into(holder.contactPhoto);

            // The listener reads the outer recording field when tapped, opening this item's
            // contactUri.
            holder.contactPhoto.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(final View v)
                {
                    Intent target = new Intent(Intent.ACTION_VIEW, recording.info.contactUri);
                    // Needed because the activity is started from the application context rather
                    // than an activity.
                    target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Checking for a handler first avoids ActivityNotFoundException; without one a
                    // toast is shown.
                    if (target.resolveActivity(App.getAppContext().getPackageManager()) != null)
                    {
                        App.getAppContext().startActivity(target);
                    }
                    else
                    {
                        DsUtils.showToast(DsUtils.getString(R.string.no_apps_available_can_handle_this_action));
                    }
                }
            });

        }
        else
        {
            // Cancelling stops a pending load from a previous binding of this recycled row from
            // replacing the placeholder afterwards.
            Picasso.with(App.getAppContext()).cancelRequest(holder.contactPhoto);
            // Clearing the listener stops a recycled row from opening the previous item's contact.
            holder.contactPhoto.setOnClickListener(null);
            holder.contactPhoto.setImageResource(R.drawable.ic_contact);
        }

        return rowView;
    }
}
