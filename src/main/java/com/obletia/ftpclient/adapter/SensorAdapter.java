/*
 * Binds rows of the config table to list items that show a channel's value, its four thresholds
 * and a timestamp, and tints each row by where the value falls. newView inflates the item layout
 * and caches its text views in a ViewHolder tag, and bindView reads that tag back. bindView fills
 * the views from the cursor row using the fixed column indexes in ConfgEntry. Rows of type "C" are
 * computed: their formula names another channel, whose stored value is put into the formula and
 * evaluated with mXparser.
 */
package com.obletia.ftpclient.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletia.ftpclient.R;
import com.obletia.ftpclient.db.ConfgEntry;
import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.objects.ConfgObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;
import org.mariuszgromada.math.mxparser.mXparser;

public class SensorAdapter extends Adapter {
    /**
     * Used for the layout inflater in newView.
     */
    Context mContext;
    DBWorker mDBWorker;

    public SensorAdapter(Context context, DataSource dataSource) {
        super(context, dataSource);
        mContext = context;
        mDBWorker = DBWorker.getInstance();
    }

    /**
     * Exposes the base class's redraw to callers.
     */
    public void notifyList() {
        redraw();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.sensor_item, parent, false);

        // Looking the views up once here and keeping them in the tag spares bindView a
        // findViewById for each field on every bind.
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.value = (TextView) view.findViewById(R.id.value);
        holder.lowCritical = (TextView) view.findViewById(R.id.lowcritical);
        holder.lowAttention = (TextView) view.findViewById(R.id.lowattention);
        holder.hightCritical = (TextView) view.findViewById(R.id.hightcritical);
        holder.hightAttention = (TextView) view.findViewById(R.id.hightattention);
        holder.dateTime = (TextView) view.findViewById(R.id.datetime);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on the view having been made by newView, since only newView sets a ViewHolder
        // tag.
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(cursor.getString(ConfgEntry.COLUMN_NAME_INDEX));
        String type = cursor.getString(ConfgEntry.COLUMN_TYPE_INDEX);
        // Holds the stored reading for the colouring below, unless a computed channel replaces it.
        double value = cursor.getDouble(ConfgEntry.COLUMN_VALUE_INDEX);
        // Starts at the current time; only a plain row's date or a found referenced channel's time
        // overrides it.
        Calendar cal = Calendar.getInstance();
        // Calculated channel: the value comes from the row's formula. When the referenced channel
        // cannot be found, the text stays "Ошибка!" and the time shown is the moment of binding.
        if (type.equals("C")) {
            String result = "Ошибка!";
            String preobr = cursor.getString(ConfgEntry.COLUMN_FORMULA_INDEX);
            // The formula refers to another channel as #N#; that channel's value becomes x
            int start = preobr.indexOf("#");
            // With no "#", or a single one, end is not past start: there is no channel and the text
            // stays "Ошибка!".
            int end = preobr.indexOf("#", start + 1);
            // For the formula "#3#*2+1", start is 0 and end is 2, so canal is "3".
            String canal = end > start ? preobr.substring(start + 1, end) : null;
            if (canal != null && canal.length() > 0) {
                DBWorker db = DBWorker.getInstance();
                // A negative result from ConfgObject.parseInt leaves the error text in place.
                int c = ConfgObject.parseInt(canal);

                if (c > -1) {
                    // The lookup goes by channel number alone, so the referenced row may belong to
                    // any connection.
                    ConfgObject co = db.getValueSensors(c);

                    if (co != null) {
                        cal.setTimeInMillis(co.getTime());
                        double val = co.getValue();
                        // String.replace changes every "#3#", so "#3#*2+1" becomes "x*2+1". With a
                        // stored value of 10 this evaluates to 21, shown as "21.00" with the
                        // default locale's decimal separator.
                        preobr = preobr.replace("#" + canal + "#", "x");
                        Argument arg = new Argument("x");
                        Expression e = new Expression(preobr, arg);
                        double res = mXparser.getFunctionValue(e, arg, val);
                        result = String.format("%.2f", res);
                        // The computed result, not the row's stored cur_value, drives the
                        // colouring.
                        value = res;
                    }
                }
            }

            holder.value.setText(result);
        } else {
            // Plain rows show the raw stored double and their own last_update time.
            holder.value.setText(Double.toString(cursor.getDouble(ConfgEntry.COLUMN_VALUE_INDEX)));
            cal.setTimeInMillis(cursor.getLong(ConfgEntry.COLUMN_DATE_INDEX));
        }

        // A view bound earlier may still carry the colour of its previous row, so each bind starts
        // from white.
        view.setBackgroundColor(Color.WHITE);

        // When the low and high attention limits are equal, as with the -1 defaults for both, no
        // colouring is applied.
        if (cursor.getDouble(ConfgEntry.COLUMN_LOW_ATTENTION_INDEX) != cursor.getDouble(ConfgEntry.COLUMN_HIGHT_ATTENTION_INDEX)) {
            // Red means the value is outside the critical range; yellow means it is inside that
            // range but outside the attention range.
            if (value < cursor.getDouble(ConfgEntry.COLUMN_LOW_CRITICAL_INDEX) || value > cursor.getDouble(ConfgEntry.COLUMN_HIGHT_CRITICAL_INDEX)) {
                view.setBackgroundColor(Color.RED);
            } else if (value < cursor.getDouble(ConfgEntry.COLUMN_LOW_ATTENTION_INDEX) || value > cursor.getDouble(ConfgEntry.COLUMN_HIGHT_ATTENTION_INDEX)) {
                view.setBackgroundColor(0xFFFBF397);
            }
        }

        holder.lowCritical.setText(Double.toString(cursor.getDouble(ConfgEntry.COLUMN_LOW_CRITICAL_INDEX)));
        holder.lowAttention.setText(Double.toString(cursor.getDouble(ConfgEntry.COLUMN_LOW_ATTENTION_INDEX)));
        holder.hightCritical.setText(Double.toString(cursor.getDouble(ConfgEntry.COLUMN_HIGHT_CRITICAL_INDEX)));
        holder.hightAttention.setText(Double.toString(cursor.getDouble(ConfgEntry.COLUMN_HIGHT_ATTENTION_INDEX)));

        // Two-digit year, formatted in the device's default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        holder.dateTime.setText(sf.format(cal.getTime()));
    }

    private static class ViewHolder {
        TextView title;
        TextView value;
        TextView lowCritical;
        TextView lowAttention;
        TextView hightCritical;
        TextView hightAttention;
        TextView dateTime;
    }
}
