/*
 * Holds a jobs listing: an envelope with type, title, message and an untyped _explicitType, plus a
 * list of DataBean rows, one per job. DataBean keeps every job attribute as a String or an Object,
 * so callers must parse values before doing any counting, money or time math. Both classes are
 * plain getter and setter holders with no checks, and any field that isn't set stays null.
 */
package dalrebex.partner.Models;

import java.util.List;

public class MyJobsModel {

    private String type;
    private String title;
    private String message;
    /**
     * Typed Object so any JSON value fits; if Gson fills it, a number arrives as a Double and a
     * nested object as a map.
     */
    private Object _explicitType;
    /**
     * Null until setData or a parser fills it. getData hands back this same list, so changes made
     * through it show up here.
     */
    private List<DataBean> data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object get_explicitType() {
        return _explicitType;
    }

    public void set_explicitType(Object _explicitType) {
        this._explicitType = _explicitType;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        /**
         * Package-private, unlike the other fields, so classes in this package can reach panel,
         * uid and title directly as well as through their getters.
         */
        String panel,uid,title;
        /**
         * Under Gson's LOWER_CASE_WITH_UNDERSCORES policy, which NetworkRequest uses,
         * all-lowercase names such as jobid and employee_rating map to keys with the same
         * spelling.
         */
        private String jobid;
        /**
         * Kept as text, so callers convert it before any time math.
         */
        private String timestamp;
        private String timetocomplete;
        private String empid;
        /**
         * Also text, so sums need parsing and must cope with null or non-numeric values.
         */
        private String earning;
        private String employee_rating;
        private String distance_covered;

        /**
         * Fills ten of the fields. Timetocomplete, empid, employee_rating, contact_number, the
         * quote id, description, amount and driver fields, panel, uid and title stay null.
         * Quotestatus comes in as a String but is kept in an Object field.
         */
        public DataBean(String jobid, String timestamp, String earning, String empstatus, String jobstatus, String job_title, String quotestatus, String paymentpaid, String receivable_amount,String distance_covered) {
            this.jobid = jobid;
            this.timestamp = timestamp;
            this.earning = earning;
            this.empstatus = empstatus;
            this.jobstatus = jobstatus;
            this.job_title = job_title;
            this.quotestatus = quotestatus;
            this.paymentpaid = paymentpaid;
            this.receivable_amount = receivable_amount;
            this.distance_covered = distance_covered;
        }

        /**
         * Declared after the constructor, which doesn't matter in Java: the constructor above can
         * assign every field of the class.
         */
        private String empstatus;
        private String contact_number;
        private String jobstatus;
        /**
         * The five quote fields are Object, so they accept null, a number or a string, and callers
         * must check the actual type before casting.
         */
        private Object quoteid;
        private Object quotedescription;
        private Object quote_amount;
        private Object quotestatus;
        private Object quotedriver_id;
        private String job_title;
        private String paymentpaid;
        private String receivable_amount;

        /**
         * Leaves every field null. Tools that build the bean first and set fields afterward, such
         * as Gson, use this no-argument constructor when it exists.
         */
        public DataBean() {

        }

        public String getJobid() {
            return jobid;
        }

        public void setJobid(String jobid) {
            this.jobid = jobid;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getTimetocomplete() {
            return timetocomplete;
        }

        public void setTimetocomplete(String timetocomplete) {
            this.timetocomplete = timetocomplete;
        }

        public String getEmpid() {
            return empid;
        }

        public void setEmpid(String empid) {
            this.empid = empid;
        }

        public String getEarning() {
            return earning;
        }

        public void setEarning(String earning) {
            this.earning = earning;
        }

        public String getDistance_covered() {
            return distance_covered;
        }

        public void setDistance_covered(String distance_covered) {
            this.distance_covered = distance_covered;
        }

        public String getEmpstatus() {
            return empstatus;
        }

        public void setEmpstatus(String empstatus) {
            this.empstatus = empstatus;
        }

        public String getJobstatus() {
            return jobstatus;
        }

        public void setJobstatus(String jobstatus) {
            this.jobstatus = jobstatus;
        }

        public String getEmployee_rating() {
            return employee_rating;
        }

        public void setEmployee_rating(String employee_rating) {
            this.employee_rating = employee_rating;
        }

        public String getJob_title() {
            return job_title;
        }

        public void setJob_title(String job_title) {
            this.job_title = job_title;
        }

        public String getContact_number() {
            return contact_number;
        }

        public void setContact_number(String contact_number) {
            this.contact_number = contact_number;
        }

        public Object getQuoteid() {
            return quoteid;
        }

        public void setQuoteid(Object quoteid) {
            this.quoteid = quoteid;
        }

        public Object getQuotedescription() {
            return quotedescription;
        }

        public void setQuotedescription(Object quotedescription) {
            this.quotedescription = quotedescription;
        }

        public Object getQuote_amount() {
            return quote_amount;
        }

        public void setQuote_amount(Object quote_amount) {
            this.quote_amount = quote_amount;
        }

        /**
         * Returns the String the constructor got, or any Object set later, so callers can't assume
         * a String.
         */
        public Object getQuotestatus() {
            return quotestatus;
        }

        public void setQuotestatus(Object quotestatus) {
            this.quotestatus = quotestatus;
        }

        public Object getQuotedriver_id() {
            return quotedriver_id;
        }

        public void setQuotedriver_id(Object quotedriver_id) {
            this.quotedriver_id = quotedriver_id;
        }

        public String getPaymentpaid() {
            return paymentpaid;
        }

        public void setPaymentpaid(String paymentpaid) {
            this.paymentpaid = paymentpaid;
        }

        public String getReceivable_amount() {
            return receivable_amount;
        }

        public void setReceivable_amount(String receivable_amount) {
            this.receivable_amount = receivable_amount;
        }

        public String getPanel() {
            return panel;
        }

        public void setPanel(String panel) {
            this.panel = panel;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        /**
         * Row title, separate from the title of the outer MyJobsModel.
         */
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
