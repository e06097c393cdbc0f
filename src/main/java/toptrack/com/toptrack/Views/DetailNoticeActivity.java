/*
 * Shows a notice whose title and body arrive as the "title" and "body" intent extras, under a
 * toolbar with a white back arrow that returns to the previous screen.
 */
package toptrack.com.toptrack.Views;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.app.toptrack.R;

public class DetailNoticeActivity  extends AppCompatActivity {

    TextView bodyText, titleText;

    /*********
     METHODS
     *********/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_notification);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is tinted white over its own pixels; on API 23 and later the theme-aware
        // getColor overload is used, and the older one below that.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
                getResources().getColor(android.R.color.white, getTheme()) : getResources().getColor(android.R.color.white),
                PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        bodyText=(TextView) findViewById(R.id.tv_message_notification);
        titleText=(TextView) findViewById(R.id.tv_title_notification);

        // Both texts are read straight from the launching intent with no checks.
        bodyText.setText(getIntent().getStringExtra("body"));
        titleText.setText(getIntent().getStringExtra("title"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Toolbar back arrow behaves like the system back button.
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
