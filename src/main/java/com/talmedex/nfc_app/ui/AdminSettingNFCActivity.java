/*
 * Shows two tabbed pages in a ViewPager: a list of NFC entries and an NFC setting/scan page. The
 * activity learns of each fragment when it attaches and keeps a reference to it, so later calls
 * can reach the list fragment's data. NFC intents that reach this running activity are passed on
 * to one listener registered through setIntentListener. The Up button checks the list fragment for
 * checked items and either asks, in a dialog, whether to save changes or behaves like Back.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.ListNFCModel;
import com.talmedex.nfc_app.ui.adapter.TabPagerAdapter;
import com.talmedex.nfc_app.ui.base.BaseActivity;
import com.talmedex.nfc_app.ui.widget.SlidingTabLayout;

public class AdminSettingNFCActivity extends BaseActivity {
    public static final String TAG = AdminSettingNFCActivity.class.getSimpleName();
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabs;
    private TabPagerAdapter pagerAdapter;
    private AdminSettingNfcListFragment listFragment;
    private NfcSettingFragment scanFragment;


    /**
     * Callback for intents that arrive in onNewIntent; only one listener is held, and each
     * setIntentListener call replaces the previous one.
     */
    public interface OnIntentListener
    {
        void onIntentReceived(Intent intent);
    }

    private OnIntentListener intentListener;

    public void setIntentListener(OnIntentListener onIntentListener){
        intentListener = onIntentListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_setting_nfc);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        viewPager = findViewById(R.id.viewpager);
        // The pager has two pages, so a limit of 2 keeps both fragments alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);

        pagerAdapter = new TabPagerAdapter(this, viewPager);

        pagerAdapter.addPage(AdminSettingNfcListFragment.class, 0);
        pagerAdapter.addPage(NfcSettingFragment.class, 1);
        selectPage(0);

        viewPager.setAdapter(pagerAdapter);
        slidingTabs = findViewById(R.id.sliding_tabs);
        slidingTabs.setDistributeEvenly(true);
        slidingTabs.setViewPager(viewPager);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Stores the new intent so that later getIntent calls return it rather than the one that
        // launched the activity.
        setIntent(newIntent);
        // intentListener must be set before a new intent arrives, because it is called here
        // without a null check.
        intentListener.onIntentReceived(newIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // If the list fragment has not attached yet, Up does nothing but is still reported
                // as handled.
                if (listFragment != null) {
                    if (listFragment.hasCheckedItems()) {
                        // The negative button ("no") closes the activity without changes. The
                        // positive button passes the filterUnchecked result to deleteNfc and
                        // leaves the activity open.
                        buildDialog(this, getString(R.string.str_nfc_alert), getString(R.string.str_save_change),
                                getString(R.string.no), getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                finish();
                                                break;
                                            case DialogInterface.BUTTON_POSITIVE://AGREE
                                                listFragment.deleteNfc(true, listFragment.filterUnchecked(listFragment.getNfcList()));
                                                break;
                                        }

                                    }
                                }).show();

                    } else {
                        onBackPressed();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The pager adapter creates the fragments, so this hook is how the activity gets references to
     * the list and setting pages.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AdminSettingNfcListFragment) {
            listFragment = (AdminSettingNfcListFragment) fragment;
        } else if (fragment instanceof NfcSettingFragment) {
            scanFragment = (NfcSettingFragment) fragment;
        }
    }

    private void selectPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
    }


    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AdminSettingNFCActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }


    /**
     * Never returns null: gives an empty ListNFCModel when the list fragment is missing or its
     * list is null.
     */
    public ListNFCModel getModel() {
        ListNFCModel nfcList = null;
        if (listFragment != null) {
            nfcList = listFragment.getNfcList();
        }
        if (nfcList == null) {
            nfcList = new ListNFCModel();
        }

        return nfcList;

    }
}
