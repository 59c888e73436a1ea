/*
 * Shows stored punch history in a HistoryFragment under a toolbar with an up button and a menu.
 * The clear action deletes all stored history rows through PunchHistoryDao, shows a toast, and
 * then empties the fragment's list so the screen matches the database.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.ui.base.BaseActivity;

public class HistoryPunchActivity extends BaseActivity {
    public static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Either the fragment found by tag or the one created in onCreate, so the menu action always
     * clears the fragment that is on screen.
     */
    private HistoryFragment historyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_punch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The tag lookup stops a second history fragment from being added when one is already
        // registered; either way historyFragment is the one on screen.
        historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT_TAG");
        if (historyFragment == null) {
            historyFragment = HistoryFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_history, historyFragment, "HISTORY_FRAGMENT_TAG").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the clear-history item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button acts like Back and then applies the slide-out animations.
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
                return true;
            case R.id.menu_clear_history:
                // The stored rows are deleted first, then the visible list is cleared.
                PunchHistoryDao.getInstance().deleteAllHistory(this);
                Toast.makeText(this, "Clear history", Toast.LENGTH_SHORT).show();
                // clear the list shown by the history fragment
                if (historyFragment != null) {
                    historyFragment.clearList();
                }
                return true;

            // Any other item falls through to the base class.
            default: return super.onOptionsItemSelected(item);

        }
    }

    /**
     * The bundle's extras are copied onto the intent only when a bundle is given; a null bundle
     * starts the activity with no extras.
     */
    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, HistoryPunchActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }
}
