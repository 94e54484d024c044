package com.obletia.ftpclient.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletia.ftpclient.R;
import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.objects.ConfgObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;
import org.mariuszgromada.math.mxparser.mXparser;

/**
 * Binds rows of the config table to sensor_item views. bindView reads cursor columns by position,
 * so it relies on the ConfgEntry column order.
 */
public class SensorAdapter extends Adapter {
    Context mContext;
    DBWorker mDBWorker;

    public SensorAdapter(Context context, DataSource dataSource) {
        super(context, dataSource);
        mContext = context;
        mDBWorker = DBWorker.getInstance();
    }

    /**
     * Public hook that asks the base adapter to redraw.
     */
    public void notifyList() {
        redraw();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.sensor_item, parent, false);

        // The holder is cached in the view tag so bindView does not repeat the findViewById
        // lookups.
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
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(cursor.getString(1));
        String type = cursor.getString(2);
        // For type "C" this starts as the stored value and is replaced by the computed result, so
        // the colour checks below use the derived number.
        double value = cursor.getDouble(10);
        Calendar cal = Calendar.getInstance();
        // Calculated channel: column 4 holds a formula. When the referenced channel cannot be
        // found, the text stays "Ошибка!" while the time shown stays at the moment of binding.
        if (type.equals("C")) {
            String result = "Ошибка!";
            String preobr = cursor.getString(4);
            // The formula refers to another channel as #N#; that channel's value becomes x
            int start = preobr.indexOf("#");
            // With no "#", or a single one, end is not past start: there is no channel and the text
            // stays "Ошибка!".
            int end = preobr.indexOf("#", start + 1);
            String canal = end > start ? preobr.substring(start + 1, end) : null;
            if (canal != null && canal.length() > 0) {
                DBWorker db = DBWorker.getInstance();
                int c = ConfgObject.parseInt(canal);

                if (c > -1) {
                    ConfgObject co = db.getValueSensors(c);

                    if (co != null) {
                        cal.setTimeInMillis(co.getTime());
                        double val = co.getValue();
                        // Example: "#3#*2+1" becomes "x*2+1"; if channel 3 holds 5, x is 5 and the
                        // result is 11.00.
                        preobr = preobr.replace("#" + canal + "#", "x");
                        Argument arg = new Argument("x");
                        Expression e = new Expression(preobr, arg);
                        double res = mXparser.getFunctionValue(e, arg, val);
                        // This uses the default locale, so the decimal separator can be a comma.
                        result = String.format("%.2f", res);
                        value = res;
                    }
                }
            }

            holder.value.setText(result);
        } else {
            holder.value.setText(Double.toString(cursor.getDouble(10)));
            // Column 9 is stored as INTEGER milliseconds but is read through getDouble and then
            // cast back to long.
            cal.setTimeInMillis((long) cursor.getDouble(9));
        }

        view.setBackgroundColor(Color.WHITE);

        // When the two attention bounds are equal, the row is treated as unconfigured and stays
        // white. The table defaults both bounds to -1.
        if (cursor.getDouble(6) != cursor.getDouble(8)) {
            // Red means the value is outside the critical range [5,7]; yellow means it is inside
            // that range but outside the attention range [6,8].
            if (value < cursor.getDouble(5) || value > cursor.getDouble(7)) {
                view.setBackgroundColor(Color.RED);
            } else if (value < cursor.getDouble(6) || value > cursor.getDouble(8)) {
                view.setBackgroundColor(0xFFFBF397);
            }
        }

        double val = cursor.getDouble(5);
        holder.lowCritical.setText(Double.toString(val));
        val = cursor.getDouble(6);
        holder.lowAttention.setText(Double.toString(val));
        val = cursor.getDouble(7);
        holder.hightCritical.setText(Double.toString(val));
        val = cursor.getDouble(8);
        holder.hightAttention.setText(Double.toString(val));

        // Shows the time of this row, or, for "C" rows, the time of the referenced channel.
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
