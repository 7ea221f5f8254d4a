package dalrebex.partner.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ParseException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dalrebex.partner.Models.MyJobsModel;
import dalrebex.partner.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Binds MyJobsModel.DataBean rows to my_jobs_row, showing the date, job id, title, category and a
 * colored status label. The list passed in is kept by reference, not copied.
 */
public class JobsCustomListAdapter extends BaseAdapter {

    ArrayList<MyJobsModel> myJobsArr;
    ArrayList<MyJobsModel.DataBean> myJobsArrdataBean =new ArrayList<>();
    Context context;
    Typeface helvetica35Face, helvetica45Face, helvetica55Face;
    SimpleDateFormat inputFormat, outputFormat;
    String inputPattern,outputPattern;
    Date date = null;
    String formattedDate="";
    public JobsCustomListAdapter(Context context,ArrayList<MyJobsModel.DataBean> myJobsArr) {
        this.context=context;
        this.myJobsArrdataBean=myJobsArr;
        // Fonts are loaded from assets once here and shared by every row, so getView does no asset
        // loading while scrolling.
        helvetica35Face = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/helvetica-neue-lt-std-35-thin.otf");
        helvetica55Face = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/HelveticaNeueLTStd-Roman.otf");
        helvetica45Face=   Typeface.createFromAsset(
                context.getAssets(),
                "fonts/HelveticaNeueLTStd-Lt.otf");

        // Timestamps must match inputPattern exactly, with a 24-hour clock. The output shows the
        // day, the abbreviated month name and the year, then the 12-hour time with an AM/PM marker.
        inputPattern = "yyyy-MM-dd HH:mm:ss";
        outputPattern = "dd MMM yyyy - hh:mm a";
        inputFormat = new SimpleDateFormat(inputPattern);
        outputFormat = new SimpleDateFormat(outputPattern);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of throwing.
        return myJobsArrdataBean == null ? 0 : myJobsArrdataBean.size();

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views and their typefaces are set up only when a row is first inflated. Recycled rows
        // reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.my_jobs_row, null);

            holder = new ViewHolder();

            holder.jobCatTxt = (TextView) convertView.findViewById(R.id.material_txt);
            holder.jobDesTxt = (TextView) convertView.findViewById(R.id.material_des_txt);
            holder.jobDateTxt = (TextView) convertView.findViewById(R.id.date_txt);
            holder.jobStatusTxt = (TextView) convertView.findViewById(R.id.job_status_txt);
            holder.jobIdTxt = (TextView) convertView.findViewById(R.id.job_id_txt);

            holder.jobDateTxt.setTypeface(helvetica45Face);
            holder.jobCatTxt.setTypeface(helvetica55Face);
            holder.jobDesTxt.setTypeface(helvetica45Face);
            holder.jobStatusTxt.setTypeface(helvetica45Face);
            holder.jobIdTxt.setTypeface(helvetica45Face);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both android.net.ParseException and java.text.ParseException are caught here, so a bad
        // timestamp does not stop the row from binding; its row then shows no date.
        formattedDate = "";
        try {
            date = inputFormat.parse(myJobsArrdataBean.get(position).getTimestamp());
            formattedDate = outputFormat.format(date);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }catch (ParseException e) {
            e.printStackTrace();
        }
        holder.jobDateTxt.setText(formattedDate);

        holder.jobIdTxt.setText("Job id: "+myJobsArrdataBean.get(position).getJobid());
        holder.jobDesTxt.setText(myJobsArrdataBean.get(position).getJob_title());
        holder.jobCatTxt.setText(myJobsArrdataBean.get(position).getTitle());

        // Status rules are checked in this order. An active status (APPROVED, TRANSIT, STARTED,
        // ARRIVED) shows "In Progress" only when empstatus is ACCEPT. COMPLETED or COMPLETE with
        // paymentpaid "0" and ACCEPT shows "Not Paid". Any other COMPLETED shows the raw status in
        // green, and CANCELLED shows "Cancelled" in red. The active and CANCELLED checks are
        // case-sensitive; the completed checks ignore case. A row that matches none shows no label.
        holder.jobStatusTxt.setText("");
        if (myJobsArrdataBean.get(position).getJobstatus().equals("APPROVED") ||
                myJobsArrdataBean.get(position).getJobstatus().equals("TRANSIT") ||
                myJobsArrdataBean.get(position).getJobstatus().equals("STARTED") ||
                myJobsArrdataBean.get(position).getJobstatus().equals("ARRIVED")) {
            if(myJobsArrdataBean.get(position).getEmpstatus().equals("ACCEPT")){
                holder.jobStatusTxt.setText("In Progress");
                holder.jobStatusTxt.setTextColor(Color.parseColor("#E9DF15"));
            }
        }
        else if (myJobsArrdataBean.get(position).getJobstatus().equalsIgnoreCase("COMPLETED") && (myJobsArrdataBean.get(position).getPaymentpaid().equals("0") && (myJobsArrdataBean.get(position).getEmpstatus().equals("ACCEPT")))) {
            holder.jobStatusTxt.setText("Not Paid");
            holder.jobStatusTxt.setTextColor(Color.parseColor("#E9DF15"));

        }else if (myJobsArrdataBean.get(position).getJobstatus().equalsIgnoreCase("COMPLETE") && (myJobsArrdataBean.get(position).getPaymentpaid().equals("0") && (myJobsArrdataBean.get(position).getEmpstatus().equals("ACCEPT")))) {
            holder.jobStatusTxt.setText("Not Paid");
            holder.jobStatusTxt.setTextColor(Color.parseColor("#E9DF15"));

        }
        else if (myJobsArrdataBean.get(position).getJobstatus().equalsIgnoreCase("COMPLETED")) {
            // The raw status string is shown as received, so its case follows the data;
            // "completed" stays lowercase.
            holder.jobStatusTxt.setText(myJobsArrdataBean.get(position).getJobstatus());
            holder.jobStatusTxt.setTextColor(Color.parseColor("#32B258"));

        }else if (myJobsArrdataBean.get(position).getJobstatus().equals("CANCELLED")) {
            holder.jobStatusTxt.setText("Cancelled");
            holder.jobStatusTxt.setTextColor(Color.parseColor("#ff0000"));

        }


        return convertView;
    }

    private class ViewHolder {
        TextView jobCatTxt, jobDesTxt, jobDateTxt, jobStatusTxt, jobIdTxt;
    }

    /**
     * Capitalizes the first character of each whitespace-separated word, lowercases the rest and
     * keeps all whitespace as is, so "hELLO  wORLD" becomes "Hello  World". Null returns null, and
     * an empty string returns an empty string.
     */
    public static String toTitleCase(String givenString) {
        if(givenString==null) return null;


        StringBuilder stringBuilder = new StringBuilder(givenString);
        final int length = stringBuilder.length();

        boolean wasWhiteSpace = true; // Set to true so the first character is Upper cased if needed.
        for (int i = 0; i < length; i++) {
            char ch = stringBuilder.charAt(i);
            if (wasWhiteSpace) {
                if (Character.isWhitespace(ch)) {
                    // Character is a white space. Don't update 'wasWhiteSpace' value.
                    continue;
                } else {
                    // Uppercase the 1st character after white space.
                    stringBuilder.setCharAt(i, Character.toTitleCase(ch));
                    wasWhiteSpace = false; // Found a none white space character.
                }
            } else {
                if (Character.isWhitespace(ch)) {
                    wasWhiteSpace = true; // Found a white space.
                } else {

                    stringBuilder.setCharAt(i, Character.toLowerCase(ch));
                }
            }
        }

        return stringBuilder.toString();


    }
}
