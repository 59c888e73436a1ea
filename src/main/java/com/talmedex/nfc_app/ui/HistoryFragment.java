/*
 * Shows the signed-in account's punch history as a list that loads 20 rows at a time from
 * PunchHistoryDao. The first page loads when the activity is created. Scrolling to the end asks
 * for the next page, and a pull-to-refresh starts again from row 0. Each load runs a
 * LoadHistoryTask that queries through queryHistory on a background thread. On the main thread,
 * the task either replaces the adapter's list or appends to it, then decides whether more pages
 * may be requested. The task holds the fragment only weakly.
 */
package com.talmedex.nfc_app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.ui.adapter.HistoryListAdapter;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.ui.widget.LoadMoreListViewOptimize;
import com.talmedex.nfc_app.utils.AppPreferences;

import java.lang.ref.WeakReference;

public class HistoryFragment extends BaseProgressFragment implements SwipeRefreshLayout.OnRefreshListener {

  private HistoryListAdapter adapter;
  private LoadMoreListViewOptimize historyList;
  private SwipeRefreshLayout refreshLayout;
  /**
   * Row offset of the most recently requested page. Load-more raises it in steps of 20, and a
   * refresh sets it back to 0.
   */
  private int pageOffset = 0;

  public static HistoryFragment newInstance(Bundle args) {
    HistoryFragment fragment = new HistoryFragment();
    if (args != null) fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_history_punch, container, false);
    historyList = (LoadMoreListViewOptimize) view.findViewById(R.id.lv_history);
    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
    refreshLayout.setOnRefreshListener(this);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    historyList.setOnLoadMoreListener(new LoadMoreListViewOptimize.OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        // Advanced before the task is made, because the task keeps pageOffset as it is then. After
        // the first page, for example, it becomes 20 and rows 20–39 are requested.
        pageOffset += 20;
        new LoadHistoryTask(HistoryFragment.this).execute();
      }

      @Override
      public void onScrollIdle() {
      }

      @Override
      public void onScrollStart() {
      }
    });

    adapter = new HistoryListAdapter(getActivity());
    // The adapter is set before the first task starts, because applyResult reads fragment.adapter
    // when the task finishes.
    historyList.setAdapter(adapter);

    new LoadHistoryTask(HistoryFragment.this).execute();
  }

  @Override
  public void onRefresh() {
    // Resetting to 0 makes the task's result replace the list rather than append to it.
    pageOffset = 0;
    new LoadHistoryTask(HistoryFragment.this).execute();
  }

  private static class LoadHistoryTask extends AsyncTask<Void, Void, ListHistoryModel> {

    /**
     * Weak, so a task that outlives the fragment does not keep it alive. Once the reference is
     * cleared, loadHistory returns an empty model and applyResult does nothing.
     */
    WeakReference<HistoryFragment> fragmentRef;
    // The page this task loads, so a refresh or load-more made meanwhile does not change it.
    private final int offset;

    public LoadHistoryTask(HistoryFragment fragment) {
      fragmentRef = new WeakReference<HistoryFragment>(fragment);
      offset = fragment.pageOffset;
    }

    @Override
    protected ListHistoryModel doInBackground(Void... params) {
      return loadHistory(params);
    }

    @Override
    protected void onPostExecute(ListHistoryModel result) {
      applyResult(result);
    }

    /**
     * Runs on the background thread and asks the fragment for 20 rows starting at the offset
     * captured in the constructor.
     */
    protected ListHistoryModel loadHistory(Void... params) {
      HistoryFragment fragment = fragmentRef.get();
      if (fragment != null) {
        return fragment.queryHistory(offset, 20);
      }
      return new ListHistoryModel();
    }

    protected void applyResult(ListHistoryModel result) {
      super.onPostExecute(result);
      HistoryFragment fragment = fragmentRef.get();
      if (fragment != null) {
        ListHistoryModel list = result;
        // Any page after the first is added to the list the adapter already holds. For example, 20
        // shown rows plus a 20-row page at offset 20 gives 40 rows.
        if (offset > 0) {
          list = fragment.adapter.getHistory();
          if (list == null) {
            list = new ListHistoryModel();
          }
          list.add(result);
        }

        fragment.historyList.onLoadMoreComplete();
        // A full page of 20 suggests more rows may exist; a shorter page, say 7 rows, switches
        // load-more off. When the total is an exact multiple of 20, one extra load returns 0 rows
        // and then stops.
        fragment.historyList.setCanLoadMore(result.getSize() >= 20);

        // Stops the swipe spinner for every load, whether it came from a refresh or not.
        fragment.refreshLayout.setRefreshing(false);
        fragment.adapter.setHistory(list);
      }
    }
  }

  /**
   * Reads the account domain and account from AppPreferences on every call, so each page follows
   * the currently stored account.
   */
  private ListHistoryModel queryHistory(int offset, int count) {
    return PunchHistoryDao.getInstance().queryHistoryByDomainAccountOffset(getActivity(), AppPreferences.getAccountDomain(), AppPreferences.getAccount(), offset, count);
  }

  // Clear all current data
  public void clearList() {
    // pageOffset is left unchanged here.
    adapter.setHistory(new ListHistoryModel());
    adapter.notifyDataSetChanged();
  }
}
