/*
 * Builds the help screen in code as a plain ListView of the PAGES titles. Tapping a row starts
 * WebViewActivity with that row's position as a string, and the action bar's up arrow acts as
 * Back.
 */
package toptrack.com.toptrack.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Help centre: lists the pages of WebViewActivity and opens the chosen one. The position in the
 * list is WebViewActivity's "type" extra.
 */
public class HelpActivity extends AppCompatActivity {

    // Indexed by WebViewActivity's "type" ("0".."9").
    static final String[] PAGES = {
            "How to upload",
            "How to build a track",
            "FAQ",
            "Terms of use",
            "Community guidelines",
            "Privacy policy",
            "Copyright info",
            "Help",
            "Upgrades",
            "About"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar() returns null when the theme has no action bar, so both home
        // settings are guarded; when the bar exists, its up arrow reaches onOptionsItemSelected as
        // android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, PAGES));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HelpActivity.this, WebViewActivity.class);
                // The extra is a String, so tapping position 2 ("FAQ") sends "2"; reordering PAGES
                // changes which page each title opens.
                intent.putExtra("type", String.valueOf(position));
                startActivity(intent);
            }
        });
        setContentView(listView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
