/*
 * Builds the menu's category rows at runtime from preferences. For each of the number_jobs
 * entries, a white name TextView and a small five-star RatingBar in half-star steps are added to
 * nav_categories. The name and rating come from keys built with the words in NUMBERS.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import dalrebex.partner.R;

/**
 * The menu: the employee's name and the job categories with their ratings, as the dashboard saved
 * them (number_jobs, then &lt;count&gt;_job_&lt;n&gt;_name and _rating).
 */
public class TestNavActivity extends Activity {

    /**
     * Words for the counts one to three, used to build preference key prefixes.
     */
    static final String[] NUMBERS = {"one", "two", "three"};

    SharedPreferences pref;
    String prefName = "IVY_Employee";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_nav);
        pref = getSharedPreferences(prefName, MODE_PRIVATE);

        ((TextView) findViewById(R.id.nav_name_txt)).setText(pref.getString("name", ""));
        LinearLayout categories = (LinearLayout) findViewById(R.id.nav_categories);
        // A missing "number_jobs" gives no rows; a value that is not an integer throws
        // NumberFormatException.
        int count = Integer.parseInt(pref.getString("number_jobs", "0"));
        for (int i = 0; i < count; i++) {
            // The first word comes from the total count and the last from the row index. For
            // example, with number_jobs "2", row i=1 uses prefix "two_job_two", so it reads
            // "two_job_two_name" and "two_job_two_rating".
            String prefix = NUMBERS[count - 1] + "_job_" + NUMBERS[i];
            TextView name = new TextView(this);
            name.setTextColor(Color.WHITE);
            name.setText(pref.getString(prefix + "_name", ""));
            categories.addView(name);
            RatingBar rating = new RatingBar(this, null, android.R.attr.ratingBarStyleSmall);
            rating.setNumStars(5);
            rating.setStepSize(0.5f);
            // Ratings are stored as strings; a missing one shows zero stars.
            rating.setRating(Float.parseFloat(pref.getString(prefix + "_rating", "0")));
            categories.addView(rating, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
