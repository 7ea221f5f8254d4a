/*
 * Binds a checkable list of sub-category listings, each showing a name and a price, and keeps a
 * running total of the selected prices. A click on a row looks the listing up in the local
 * database by its shown name and flips its checked state. It then adds the listing to or removes
 * it from selectedList and the static EstimateActivity.selectedIdsArr, updates sum and the label
 * of EstimateActivity.continueBtn, and sends a local "addItem" broadcast. While selectedList has
 * entries, rows read their checked state from selectedIdsArr; otherwise they read it from the
 * per-position isSelected array. The filter narrows filteredList to names containing the typed
 * text, and every position the row methods use refers to that list.
 */
package dalrebex.partner.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalrebex.partner.Activities.EstimateActivity;
import dalrebex.partner.Database.DatabaseHandler;
import dalrebex.partner.Models.SubCatListingDataModel;
import dalrebex.partner.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MultiSelectListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private ArrayList<SubCatListingDataModel> originalList=new ArrayList<>();
    private ArrayList<SubCatListingDataModel> filteredList=new ArrayList<>();
    private ArrayList<SubCatListingDataModel> selectedList=new ArrayList<>();
    /**
     * Indexed by list position, not by listing id, so an entry tracks whichever listing sits at
     * that position of filteredList when the row is bound or clicked.
     */
    private boolean[] isSelected;
    DatabaseHandler db;
    /**
     * Running total of selected prices; it starts at the constructor value, and each click adds or
     * subtracts one parsed price.
     */
    double sum=0;


    /**
     * filteredList starts as the same list object as originalList, and only a filter result
     * replaces it. sum is the starting total of the already selected prices. isSelected is sized
     * once from originalList.
     */
    public MultiSelectListAdapter(Context context, ArrayList<SubCatListingDataModel> originalList,
                                   ArrayList<SubCatListingDataModel> selectedList, double sum) {
        this.context = context;
        this.originalList=originalList;
        this.filteredList = originalList;
        this.selectedList = selectedList;
        this.sum=sum;
        isSelected = new boolean[originalList.size()];
        db = new DatabaseHandler(context);
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    /**
     * Every item is null and every id is 0, so callers cannot get a listing from the adapter; rows
     * read filteredList directly.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.categories_row, null);

            holder = new ViewHolder();

            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.row_relative_layout);
            holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.row_list_checkedtextview);
            holder.checkedImage = (ImageView) convertView.findViewById(R.id.row_list_checkbox_image);
            holder.checkedPriceTxt = (TextView) convertView.findViewById(R.id.price_txt);
            holder.checkedRsTxt = (TextView) convertView.findViewById(R.id.rs_txt);

            // The view id is the listing uid parsed as an int and is set only when the row is
            // inflated, so a recycled row keeps the id of the listing it was first built for; a
            // uid that is not an integer throws NumberFormatException.
            convertView.setId(Integer.parseInt(filteredList.get(position).getSubCatListing_uid()));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.checkedTextView.setText(filteredList.get(position).getSubCatListing_name());

        // While selectedList has entries, the shared id list decides the check mark and isSelected
        // is overwritten to match it; with an empty selectedList, the state left in isSelected by
        // earlier clicks is shown instead.
        if (selectedList.size() != 0) {
            if(EstimateActivity.selectedIdsArr.contains(filteredList.get(position).getSubCatListing_uid())){

                isSelected[position] = true;
                holder.checkedTextView.setChecked(true);
                holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.categories_checked));
                holder.relativeLayout.setBackgroundColor(Color.TRANSPARENT);
            }else{
                isSelected[position] = false;
                holder.checkedTextView.setChecked(false);
                holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.categories_unchecked));
                holder.relativeLayout.setBackgroundResource(0);
            }
        } else {
            if (isSelected[position]) {
                holder.checkedTextView.setChecked(true);
                isSelected[position] = true;
                holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.categories_checked));
                holder.relativeLayout.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.checkedTextView.setChecked(false);
                isSelected[position] = false;
                holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.categories_unchecked));
                holder.relativeLayout.setBackgroundResource(0);
            }
        }

        // The price text is shown as stored, unformatted, beside a fixed "Rs." label.
        holder.checkedPriceTxt.setText(filteredList.get(position).getSubCatListing_price());
        holder.checkedRsTxt.setText("Rs.");



        // A new listener is attached on every bind and replaces the earlier one, so a recycled row
        // acts on the position and holder of its latest bind.
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubCatListingDataModel subCatListingDataModel=new SubCatListingDataModel();
                String checkedName=holder.checkedTextView.getText().toString();
                // The listing is fetched again by the name shown in the row rather than taken from
                // filteredList, so the stored record for that name supplies the uid and price used
                // below.
                subCatListingDataModel=db.getSubCatListingDataByName(checkedName);
                Log.e("sum",""+sum);

                if (holder.checkedTextView.isChecked()) {
                    holder.checkedTextView.setChecked(false);
                    holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.categories_unchecked));
                    holder.relativeLayout.setBackgroundResource(0);
                    isSelected[position] = false;
                    // ArrayList.remove drops the first entry equal to the looked-up object and
                    // leaves the list unchanged if none is equal.
                    selectedList.remove(subCatListingDataModel);
                    // A price that is not a number throws NumberFormatException here, after the
                    // row has already been shown as unchecked.
                    double price=Double.parseDouble(subCatListingDataModel.getSubCatListing_price());
                    sum=sum-price;
                    // At zero the button reads "Done" with no icon; what is left of subtracting
                    // fractional prices, under half a paisa, counts as zero. Otherwise it shows the
                    // total with at most one decimal, rounded half-even: 499 + 250.75 = 749.75
                    // becomes "Rs.749.8", and 499 alone becomes "Rs.499".
                    if (Math.abs(sum) < 0.005) {
                        EstimateActivity.continueBtn.setText("Done");
                        EstimateActivity.continueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        DecimalFormat decim = new DecimalFormat("###.#");
                        EstimateActivity.continueBtn.setText("Rs."+decim.format(sum));
                        EstimateActivity.continueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selected_multiselect, 0);

                    }
                    // Removes one occurrence of the uid; the contains check in the other branch
                    // keeps each uid in the list at most once, so one removal clears it.
                    EstimateActivity.selectedIdsArr.remove(subCatListingDataModel.getSubCatListing_uid());
                } else {
                    holder.checkedTextView.setChecked(true);
                    holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.categories_checked));
                    holder.relativeLayout.setBackgroundColor(Color.TRANSPARENT);
                    isSelected[position] = true;
                    selectedList.add(subCatListingDataModel);
                    String selectedID=subCatListingDataModel.getSubCatListing_uid();
                    Log.e("selectedID",selectedID);
                    double price=Double.parseDouble(subCatListingDataModel.getSubCatListing_price());
                    sum=sum+price;
                    // After an addition, "Done" appears only when the total is exactly zero:
                    // starting from 0, adding a 0 price shows "Done", while adding 120 shows
                    // "Rs.120".
                    if (sum==0) {
                        EstimateActivity.continueBtn.setText("Done");
                        EstimateActivity.continueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        DecimalFormat decim = new DecimalFormat("###.#");
                        EstimateActivity.continueBtn.setText("Rs."+decim.format(sum));
                        EstimateActivity.continueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selected_multiselect, 0);

                    }
                    if(!EstimateActivity.selectedIdsArr.contains(selectedID)){
                        EstimateActivity.selectedIdsArr.add(selectedID);
                    }
                }
                // Sent after every click, whether it checked or unchecked the row, so receivers in
                // this app learn that the selection changed; the extra carries fixed text, not
                // item data.
                sendBroadcast();
                Log.e("selectedList.size()",selectedList.size()+"");
            }
        });
        return convertView;
    }

    private class ViewHolder{
        CheckedTextView checkedTextView;
        ImageView checkedImage;
        TextView checkedPriceTxt,checkedRsTxt;
        RelativeLayout relativeLayout;
    }

    private void sendBroadcast(){
        Intent intent = new Intent("addItem");
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the main thread,
        // so the row methods see the new list only after publishing.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<SubCatListingDataModel> tempList=new ArrayList<SubCatListingDataModel>();
                //constraint is the text to filter the names against.
                if(originalList==null) {
                    originalList=new ArrayList<>(filteredList); // saves the original data in originalList
                }

                if(constraint != null && constraint.length()!=0) {
                    // Both the constraint and each name are lowercased, so matching is a
                    // case-insensitive substring test: "pipe" keeps "PVC Pipe" and drops "Tap".
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < originalList.size(); i++) {
                        String dataNames = originalList.get(i).getSubCatListing_name();
                        if (dataNames.toLowerCase().contains(constraint.toString())) {
                            tempList.add(originalList.get(i));
                        }
                    }
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;

                }else {
                    // A null or empty constraint publishes originalList itself, so filteredList
                    // becomes that same object again rather than a copy.
                    filterResults.count = originalList.size();
                    filterResults.values = originalList;
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing filteredList changes getCount and which item each position binds to.
                filteredList = (ArrayList<SubCatListingDataModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

}
