/*
 * Holds one sub-category listing entry. Eight fields carry @SerializedName, so Gson reads and
 * writes them under the short JSON keys given there rather than their prefixed Java names, and
 * those keys take priority over any field naming policy. All values, price and timestamp included,
 * are Strings.
 */
package dalrebex.partner.Models;

import com.google.gson.annotations.SerializedName;

public class SubCatListingDataModel {

    @SerializedName("uid")
    private String subCatListing_uid;

    @SerializedName("subcat_id")
    private String subCatListing_subcat_id;


    @SerializedName("code")
    private String subCatListing_code;

    /**
     * The key generic_name feeds the name field, so getSubCatListing_name returns the generic
     * name.
     */
    @SerializedName("generic_name")
    private String subCatListing_name;

    @SerializedName("group_name")
    private String subCatListing_group_name;


    /**
     * The price stays text, so parse it before comparing or summing.
     */
    @SerializedName("price")
    private String subCatListing_price;

    @SerializedName("publishtype")
    private String subCatListing_publishtype;

    @SerializedName("timestamp")
    private String subCatListing_timestamp;

    /**
     * This field has no annotation, so Gson matches it by field name after any naming policy: with
     * LOWER_CASE_WITH_UNDERSCORES the key is sub_cat_listing_subcat_description. It isn't in the
     * constructor either, so it stays null until set.
     */
    private String subCatListing_subcat_description;


    public String getSubCatListing_uid() {
        return subCatListing_uid;
    }

    public void setSubCatListing_uid(String subCatListing_uid) {
        this.subCatListing_uid = subCatListing_uid;
    }

    public String getSubCatListing_subcat_id() {
        return subCatListing_subcat_id;
    }

    public void setSubCatListing_subcat_id(String subCatListing_subcat_id) {
        this.subCatListing_subcat_id = subCatListing_subcat_id;
    }

    public String getSubCatListing_code() {
        return subCatListing_code;
    }

    public void setSubCatListing_code(String subCatListing_code) {
        this.subCatListing_code = subCatListing_code;
    }

    public String getSubCatListing_name() {
        return subCatListing_name;
    }

    public void setSubCatListing_name(String subCatListing_name) {
        this.subCatListing_name = subCatListing_name;
    }

    public String getSubCatListing_group_name() {
        return subCatListing_group_name;
    }

    public void setSubCatListing_group_name(String subCatListing_group_name) {
        this.subCatListing_group_name = subCatListing_group_name;
    }

    public String getSubCatListing_price() {
        return subCatListing_price;
    }

    public void setSubCatListing_price(String subCatListing_price) {
        this.subCatListing_price = subCatListing_price;
    }

    public String getSubCatListing_publishtype() {
        return subCatListing_publishtype;
    }

    public void setSubCatListing_publishtype(String subCatListing_publishtype) {
        this.subCatListing_publishtype = subCatListing_publishtype;
    }

    public String getSubCatListing_timestamp() {
        return subCatListing_timestamp;
    }

    public void setSubCatListing_timestamp(String subCatListing_timestamp) {
        this.subCatListing_timestamp = subCatListing_timestamp;
    }

    public String getSubCatListing_subcat_description() {
        return subCatListing_subcat_description;
    }

    public void setSubCatListing_subcat_description(String subCatListing_subcat_description) {
        this.subCatListing_subcat_description = subCatListing_subcat_description;
    }

    /**
     * Takes eight Strings by position in field order, uid first and timestamp last. Swapping two
     * of them still compiles, so keep call sites in this order.
     */
    public SubCatListingDataModel(String subCatListing_uid, String subCatListing_subcat_id, String subCatListing_code, String subCatListing_name, String subCatListing_group_name, String subCatListing_price, String subCatListing_publishtype, String subCatListing_timestamp) {
        this.subCatListing_uid = subCatListing_uid;
        this.subCatListing_subcat_id = subCatListing_subcat_id;
        this.subCatListing_code = subCatListing_code;
        this.subCatListing_name = subCatListing_name;
        this.subCatListing_group_name = subCatListing_group_name;
        this.subCatListing_price = subCatListing_price;
        this.subCatListing_publishtype = subCatListing_publishtype;
        this.subCatListing_timestamp = subCatListing_timestamp;
    }

    /**
     * No-argument form for Gson, which sets fields after construction; every field starts as null.
     */
    public SubCatListingDataModel() {
    }
}
