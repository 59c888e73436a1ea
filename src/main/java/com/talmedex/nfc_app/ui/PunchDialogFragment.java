/*
 * Runs a manual punch dialog. It reads the server's punch data and the GPS report list from its
 * arguments and fills the punch-type, product, work-type, OT and branch spinners. It then shows or
 * hides the OT, work-type and branch rows according to the flag of the chosen punch type. On save
 * it builds a DataAMTSModel and sends it through the shared Volley queue, saves a PunchHistory
 * record from the reply and notifies the host activity. Call order matters: onViewCreated binds
 * the views before populateSpinners uses them, and buildPunchData reads the row visibility left by
 * the last punch-type selection. One random request tag ties each sent request to the cancel in
 * onDetach.
 */
package com.talmedex.nfc_app.ui;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.DataAMTSModel;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.service.client.amts.ATMSPunchRequest;
import com.talmedex.nfc_app.service.client.amts.ATMSPunchResponse;
import com.talmedex.nfc_app.service.client.amts.GetDataAmtsResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DateTimeUtils;
import com.talmedex.nfc_app.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PunchDialogFragment extends DialogFragment implements View.OnClickListener {
    private TextView timeTextView;
    private Spinner punchTypeSpinner;
    private Spinner workPunchSpinner;
    private Spinner productSpinner;
    private Spinner otSpinner, branchSpinner;
    private EditText memoEditText;
    private Button saveButton, closeButton;
    private LinearLayout otLayout, workTypeLayout, branchLayout;
    /**
     * A fresh UUID per dialog instance, so cancelling by this tag never touches requests queued by
     * other screens or other dialogs.
     */
    private String requestTag = UUID.randomUUID().toString();

    /**
     * The keys "data" and "list_gps_report" are the ones populateSpinners and buildPunchData read
     * back with getArguments().
     */
    public static PunchDialogFragment newInstance(GetDataAmtsResponse data, ArrayList<GPSModel> listGpsReport) {
        PunchDialogFragment f = new PunchDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        args.putParcelableArrayList("list_gps_report", listGpsReport);
        args.putString("title", "title");
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the same requestTag that sendPunchRequest sets on the request, so this call reaches
        // only this dialog's requests.
        RequestManager.getInstance(getContext()).getRequestQueue().cancelAll(requestTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_punch_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timeTextView = (TextView) view.findViewById(R.id.tv_time);
        punchTypeSpinner = (Spinner) view.findViewById(R.id.sp_type_punch);
        productSpinner = (Spinner) view.findViewById(R.id.sp_product);
        workPunchSpinner = (Spinner) view.findViewById(R.id.sp_work_punch);
        otSpinner = (Spinner) view.findViewById(R.id.sp_ot);
        branchSpinner = (Spinner) view.findViewById(R.id.sp_branch);
        memoEditText = (EditText) view.findViewById(R.id.et_memo);
        saveButton = (Button) view.findViewById(R.id.btn_save);
        closeButton = (Button) view.findViewById(R.id.btn_close);
        otLayout = (LinearLayout) view.findViewById(R.id.ln_ot);
        workTypeLayout = (LinearLayout) view.findViewById(R.id.ln_work_type);
        branchLayout = (LinearLayout) view.findViewById(R.id.ln_branch);
        // Lollipop and later resolve the vector icons through AppCompatResources; older builds
        // inflate them directly with VectorDrawableCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Drawable checkDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_check);
            saveButton.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, null, null);
            final Drawable closeDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_close);
            closeButton.setCompoundDrawablesWithIntrinsicBounds(closeDrawable, null, null, null);
        } else {
            final VectorDrawableCompat checkDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_check, null);
            saveButton.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, null, null);
            final VectorDrawableCompat closeDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_close, null);
            closeButton.setCompoundDrawablesWithIntrinsicBounds(closeDrawable, null, null, null);
        }
        saveButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Runs last because it writes to the text view and spinners bound above.
        populateSpinners();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void showDialog(FragmentManager fragmentManager) {
        super.show(fragmentManager, "PunchDialogFragment");
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return commitTransaction(transaction, tag, true);
    }

    /**
     * commit() throws IllegalStateException once the host's state is saved, while
     * commitAllowingStateLoss() goes ahead and may lose the fragment on restore. Both return the
     * transaction's back-stack id.
     */
    public int commitTransaction(
            FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A null model means a check in buildPunchData failed (with a toast for a missing
            // product or branch), so nothing is sent and the dialog stays open.
            case R.id.btn_save:
                DataAMTSModel punchRequestData = buildPunchData();
                if(null != punchRequestData) {
                    sendPunchRequest(punchRequestData);
                }
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }

    }

    /**
     * Stops with a toast when there is no network. Otherwise it shows the host's loading state,
     * then queues an ATMSPunchRequest whose success listener records history and whose error
     * listener only toasts. Both listeners hide the host's progress and close the dialog.
     */
    private void sendPunchRequest(final DataAMTSModel punchRequestData) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.alert_common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        // Resolved before the request goes out, so the async callback labels the history entry
        // with this fixed string, not with the spinner's punch type.
        final String punchType = getActivity().getString(R.string.btn_gps);
        if (getActivity() instanceof GPSPunchActivity) {
            ((GPSPunchActivity) getActivity()).showLoading();
        }

        ATMSPunchRequest atmsPunchRequest = new ATMSPunchRequest(getContext(), punchRequestData,
                new com.android.volley.Response.Listener<ATMSPunchResponse>() {
                    @Override
                    public void onResponse(ATMSPunchResponse atmsPunchResponse) {
                        Log.d("PunchDialogFragment", "atmsPunchRequest onResponse");
                        // The history fields above are filled the same way whatever the result;
                        // only code and status depend on isSuccess below.
                        PunchHistory punchHistory = new PunchHistory(getActivity());
                        punchHistory.set_punch_mode("punch");
                        punchHistory.set_type_punch(punchType);
                        punchHistory.set_title(AppPreferences.getLastUsername());
                        punchHistory.set_domain(AppPreferences.getDomain());
                        punchHistory.set_date_punch(DateTimeUtils.getCurrentDate());
                        punchHistory.set_time_punch(DateTimeUtils.getCurrentTime());
                        punchHistory.set_punch_method("manual");

                        // Only a non-null response saves history, notifies and closes the dialog.
                        if (null != atmsPunchResponse) {
                            if (atmsPunchResponse.isSuccess()) {
                                // Code 1 marks success, code 0 marks failure, and both records are
                                // saved.
                                punchHistory.set_code(1);
                                punchHistory.set_status(getActivity().getString(R.string.punch_success_content));
                                punchHistory.save();
                            } else {
                                punchHistory.set_code(0);//0 -- fail
                                punchHistory.set_status(buildErrorMessage(atmsPunchResponse));
                                punchHistory.save();
                            }
                            if (getActivity() instanceof GPSPunchActivity) {
                                PunchNotifier.showPunchNotification(getActivity(), R.drawable.punch_ic_noti, punchHistory, false);
                                PunchNotifier.showAlert(AppPreferences.getLastUsername(), punchHistory.get_status(), getActivity(), false);
                                ((GPSPunchActivity) getActivity()).hideProgress(false);
                            }
                            // Allows state loss because the network reply can arrive after the
                            // host activity has saved its state.
                            dismissAllowingStateLoss();
                        }
                    }

                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("PunchDialogFragment", "atmsPunchRequest onErrorResponse: " + error);
                        // Shows the Volley error's own message text, which may be null for some
                        // error types.
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        if (getActivity() instanceof GPSPunchActivity) {
                            ((GPSPunchActivity) getActivity()).hideProgress(false);
                        }
                        dismissAllowingStateLoss();
                    }
                }
        );
        // This tag links the request to the call in onDetach.
        atmsPunchRequest.setTag(requestTag);
        RequestManager.getInstance(getContext()).addToRequestQueue(atmsPunchRequest);
    }

    /**
     * With no errors object, returns the server msg alone. Otherwise it starts from
     * punch_fail_content and appends either msg, when all five fields are null, or each non-null
     * field on its own line in the order code, status, work, ot, type. Example: code "A" and ot
     * "B" give fail text + "\nA" + "\nB".
     */
    private String buildErrorMessage(ATMSPunchResponse atmsPunchResponse) {
        if (atmsPunchResponse.getErrors() == null) {
            return atmsPunchResponse.getMsg();
        }
        ATMSPunchResponse.ErrorsBean errorsBean = atmsPunchResponse.getErrors();
        String returnErrorMsg = getActivity().getString(R.string.punch_fail_content);
        if (errorsBean.getCode() == null
                && errorsBean.getStatus() == null
                && errorsBean.getWork() == null
                && errorsBean.getOt() == null
                && errorsBean.getType() == null) {
            returnErrorMsg += "\n" + atmsPunchResponse.getMsg();
        } else {
            if (null != errorsBean.getCode())
                returnErrorMsg += "\n" + errorsBean.getCode();
            if (null != errorsBean.getStatus())
                returnErrorMsg += "\n" + errorsBean.getStatus();
            if (null != errorsBean.getWork())
                returnErrorMsg += "\n" + errorsBean.getWork();
            if (null != errorsBean.getOt())
                returnErrorMsg += "\n" + errorsBean.getOt();
            if (null != errorsBean.getType())
                returnErrorMsg += "\n" + errorsBean.getType();
        }

        return returnErrorMsg;
    }

    private void populateSpinners() {

        // The date shown here in yyyy-MM-dd form is later read back from the text view as the
        // punch date.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final String currentDateTime = sdf.format(new Date()); // Find todays date
        timeTextView.setText(currentDateTime);
        final GetDataAmtsResponse response = getArguments().getParcelable("data");
        final ArrayList<GPSModel> gpsList = getArguments().getParcelableArrayList("list_gps_report");
        // With no data argument every spinner stays empty, and buildPunchData returns null for the
        // same reason.
        if (response != null) {
            // Assumes getRows() and getList_code() are non-null; only the T list itself is
            // checked.
            if (response.getRows().getList_code().getT() != null) {
                ArrayAdapter punchTypes = new ArrayAdapter<>(
                        getContext(),
                        android.R.layout.simple_spinner_item,
                        response.getRows().getList_code().getT());
                punchTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                punchTypeSpinner.setAdapter(punchTypes);
            }
            if (response.getRows().getUser_info() != null && response.getRows().getUser_info().getManage_product() != null) {
                final ArrayAdapter productAdapter = new ArrayAdapter<>(
                        getContext(),
                        android.R.layout.simple_spinner_item,
                        response.getRows().getUser_info().getManage_product());
                productAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                productSpinner.setAdapter(productAdapter);
            }
            // True only when the W list has at least one entry; it is copied to a final local so
            // the listener below can read it.
            boolean useWorkType = false;
            if (response.getRows().getList_code().getW() != null) {
                if (response.getRows().getList_code().getW().size() > 0) {
                    useWorkType = true;
                }
                ArrayAdapter workTypes = new ArrayAdapter<>(
                        getContext(),
                        android.R.layout.simple_spinner_item,
                        response.getRows().getList_code().getW());
                workTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                workPunchSpinner.setAdapter(workTypes);
            }
            final boolean finalUseWorkType = useWorkType;
            // Also fires for the initial selection after the adapter is set, so the rows are laid
            // out before the user picks anything. Position indexes the same T list that backs the
            // adapter.
            punchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    GetDataAmtsResponse.RowsBean.ListCodeBean.TBean typeClicked = response.getRows().getList_code().getT().get(position);
                    String flag = typeClicked.getFlag();
                    // Flags "0" and unknown flags show work type and branch and hide OT. "1" and
                    // "2" show only branch. "3" shows all three and fills OT from the ot_type_3
                    // array. Every case rebuilds the branch spinner from the GPS-matched branches.
                    switch (flag) {
                        case "0":
                            otLayout.setVisibility(View.GONE);
                            workTypeLayout.setVisibility(View.VISIBLE);
                            branchLayout.setVisibility(View.VISIBLE);
                            if (response.getRows().getList_branch() != null) {
                                List<GetDataAmtsResponse.RowsBean.ListBranchBean> filteredBranches = filterBranchesByGps
                                        (response.getRows().getList_branch(), gpsList);
                                ArrayAdapter branchAdapter = new ArrayAdapter<>(
                                        getContext(),
                                        android.R.layout.simple_spinner_item,
                                        filteredBranches);
                                branchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                branchSpinner.setAdapter(branchAdapter);
                            }
                            break;
                        case "1":
                            otLayout.setVisibility(View.GONE);
                            workTypeLayout.setVisibility(View.GONE);
                            branchLayout.setVisibility(View.VISIBLE);
                            // Keeps only type "e" branches before GPS matching. A null or empty
                            // branch list comes back as null here, and the GPS filter turns that
                            // into an empty list, so the spinner has no selection and save shows
                            // punch_not_have_branch.
                            List<GetDataAmtsResponse.RowsBean.ListBranchBean> filteredBranches = filterBranchesByType(response.getRows().getList_branch());
                            filteredBranches = filterBranchesByGps(filteredBranches, gpsList);
                            ArrayAdapter branchAdapter = new ArrayAdapter<>(
                                    getActivity(),
                                    android.R.layout.simple_spinner_item,
                                    filteredBranches);
                            branchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            branchSpinner.setAdapter(branchAdapter);
                            break;
                        case "2":
                            otLayout.setVisibility(View.GONE);
                            workTypeLayout.setVisibility(View.GONE);
                            branchLayout.setVisibility(View.VISIBLE);
                            if (response.getRows().getList_branch() != null) {
                                List<GetDataAmtsResponse.RowsBean.ListBranchBean> filteredBranchesIn = filterBranchesByGps
                                        (response.getRows().getList_branch(), gpsList);
                                ArrayAdapter branchAdapterIn = new ArrayAdapter<>(
                                        getContext(),
                                        android.R.layout.simple_spinner_item,
                                        filteredBranchesIn);
                                branchAdapterIn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                branchSpinner.setAdapter(branchAdapterIn);
                            }
                            break;
                        case "3":
                            otLayout.setVisibility(View.VISIBLE);
                            workTypeLayout.setVisibility(View.VISIBLE);
                            branchLayout.setVisibility(View.VISIBLE);

                            // The OT adapter holds plain strings, which is why buildPunchData
                            // reads the OT value with toString().
                            final ArrayAdapter otAdapter = new ArrayAdapter<>(
                                    getActivity(),
                                    android.R.layout.simple_spinner_item,
                                    getActivity().getResources().getStringArray(R.array.ot_type_3));
                            otAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            otSpinner.setAdapter(otAdapter);

                                /*
                                update branch list
                               */
                            if (response.getRows().getList_branch() != null) {
                                List<GetDataAmtsResponse.RowsBean.ListBranchBean> filteredBranchesOut = filterBranchesByGps
                                        (response.getRows().getList_branch(), gpsList);

                                ArrayAdapter branchAdapterOut = new ArrayAdapter<>(
                                        getContext(),
                                        android.R.layout.simple_spinner_item,
                                        filteredBranchesOut);
                                branchAdapterOut.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                branchSpinner.setAdapter(branchAdapterOut);
                            }
                            break;
                        default:
                            otLayout.setVisibility(View.GONE);
                            workTypeLayout.setVisibility(View.VISIBLE);
                            branchLayout.setVisibility(View.VISIBLE);
                            if (response.getRows().getList_branch() != null) {
                                List<GetDataAmtsResponse.RowsBean.ListBranchBean> filteredBranchesIn = filterBranchesByGps
                                        (response.getRows().getList_branch(), gpsList);
                                ArrayAdapter branchAdapterIn = new ArrayAdapter<>(
                                        getContext(),
                                        android.R.layout.simple_spinner_item,
                                        filteredBranchesIn);
                                branchAdapterIn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                branchSpinner.setAdapter(branchAdapterIn);
                            }
                            break;
                    }

                    // Runs after the switch and overrides it: the work-type row is hidden when the
                    // server attribute disables it or the W list was empty, whatever the flag
                    // chose.
                    if (!response.getAttr().isUse_work_type() || !finalUseWorkType) {
                        workTypeLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
    }

    /**
     * Checks run in order: data argument, product, branch, then punch type. Only the product and
     * branch failures show a toast. Each failure returns null, which onClick treats as "do not
     * send".
     */
    private DataAMTSModel buildPunchData() {
        final GetDataAmtsResponse response = getArguments().getParcelable("data");
        if (response == null) {
            return null;
        }
        if (null == productSpinner.getSelectedItem()) {
            Toast.makeText(getActivity(), getString(R.string.punch_not_have_product), Toast.LENGTH_SHORT).show();
            return null;
        }
        if (null == branchSpinner.getSelectedItem()) {
            Toast.makeText(getActivity(), getString(R.string.punch_not_have_branch), Toast.LENGTH_SHORT).show();
            return null;
        }

        if (null == punchTypeSpinner.getSelectedItem()) {
            return null;
        }

        final DataAMTSModel amtsModel = new DataAMTSModel();
        // Rating and business are copied only when the response reports user info; otherwise the
        // model keeps its defaults.
        if (response.hasUserInfo()) {
            amtsModel.setRating(response.getRows().getUser_info().getRating());
            amtsModel.setBusiness(response.getRows().getUser_info().getBusiness());
        }

        amtsModel.setManageProductBean((GetDataAmtsResponse.RowsBean.UserInfo.ManageProductBean) productSpinner.getSelectedItem());
        amtsModel.setPunchType((GetDataAmtsResponse.RowsBean.ListCodeBean.TBean) punchTypeSpinner.getSelectedItem());
        amtsModel.setMemo(memoEditText.getText().toString().trim());

        // Row visibility decides what is sent: a hidden work-type, branch or OT row sends null,
        // null or "" even if its spinner still holds a selection.
        if (workTypeLayout.getVisibility() == View.VISIBLE) {
            amtsModel.setWorkType((GetDataAmtsResponse.RowsBean.ListCodeBean.WBean) workPunchSpinner.getSelectedItem());
        } else {
            amtsModel.setWorkType(null);
        }

        if (branchLayout.getVisibility() == View.VISIBLE) {
            amtsModel.setBranch((GetDataAmtsResponse.RowsBean.ListBranchBean) branchSpinner.getSelectedItem());
        } else {
            amtsModel.setBranch(null);
        }

        if (otLayout.getVisibility() == View.VISIBLE) {
            amtsModel.setOt(otSpinner.getSelectedItem().toString());
            amtsModel.setOt(otSpinner.getSelectedItem().toString());
        } else {
            amtsModel.setOt("");

        }

        // Sends the yyyy-MM-dd text set in populateSpinners, not a fresh timestamp.
        amtsModel.setDate(timeTextView.getText().toString());


        return amtsModel;
    }


    /**
     * For each GPS entry, adds the first branch whose parsed latitude and longitude are exactly
     * equal (==) to the entry's, then moves to the next entry. Output order follows gpsList, and a
     * branch matched by two entries appears twice. Example: entry (1.0, 2.0) against branches
     * "1.0","2.0" and "1","2" adds only the first. A null list on either side gives an empty list.
     */
    private List<GetDataAmtsResponse.RowsBean.ListBranchBean> filterBranchesByGps(
            List<GetDataAmtsResponse.RowsBean.ListBranchBean> allBranchList, ArrayList<GPSModel> gpsList) {
        List<GetDataAmtsResponse.RowsBean.ListBranchBean> filteredBranchList = new ArrayList<>();
        if (gpsList != null && allBranchList != null) {
            for (GPSModel GPSModel : gpsList) {
                for (GetDataAmtsResponse.RowsBean.ListBranchBean branch : allBranchList) {
                    if (GPSModel.getLatlgn().latitude ==
                            parseCoordinate(branch.getGps_lat()) &&
                            GPSModel.getLatlgn().longitude ==
                                    parseCoordinate(branch.getGps_long())) {
                        filteredBranchList.add(branch);
                        break;
                    }
                }
            }

        }
        return filteredBranchList;
    }

    /**
     * Double.parseDouble throws on null or non-numeric text, and both are caught, so such a
     * coordinate becomes 0 and can only match a GPS point at 0.
     */
    private static double parseCoordinate(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keeps branches whose type is exactly "e" (case-sensitive). Returns null, not an empty list,
     * when the input is null or empty.
     */
    private List<GetDataAmtsResponse.RowsBean.ListBranchBean> filterBranchesByType(
            List<GetDataAmtsResponse.RowsBean.ListBranchBean> branchList) {
        if (branchList != null && branchList.size() > 0) {
            List<GetDataAmtsResponse.RowsBean.ListBranchBean> filteredBranchList = new ArrayList<>();
            for (GetDataAmtsResponse.RowsBean.ListBranchBean branchBean : branchList) {
                if ("e".equals(branchBean.getType())) {
                    filteredBranchList.add(branchBean);
                }
            }
            return filteredBranchList;
        }
        return null;
    }

}
