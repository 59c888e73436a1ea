/*
 * Writes an encrypted punch-in or punch-out payload onto an NFC tag, or clears the tag, and then
 * registers the written tag with the server. Pressing write runs writeTag. writeTag stores the
 * payload and a clear flag in fields and enables foreground dispatch, so that tag discoveries come
 * to the host activity. The host passes each new intent to onIntentReceived. That method derives a
 * 16-character key from the tag UID, encrypts the stored payload and writes an NDEF text record.
 * After a successful write, saveTag appends the tag to the host's list and saveToServer sends the
 * whole list in a Volley request tagged TAG; onDestroy cancels any request still pending.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.codec.PunchCodec;
import com.talmedex.nfc_app.model.ListNFCModel;
import com.talmedex.nfc_app.model.NFCModel;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.client.nfc_old_api.SetNFCOldApiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AesEcbCipher;
import com.talmedex.nfc_app.utils.AppLogger;
import com.talmedex.nfc_app.utils.HexUtils;
import com.talmedex.nfc_app.utils.NfcHelper;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.ToastHelper;

public class NfcSettingFragment extends BaseProgressFragment implements View.OnClickListener, AdminSettingNFCActivity.OnIntentListener {

    /**
     * Serves both as the log tag and as the Volley request tag that onDestroy cancels by.
     */
    public static final String TAG = NfcSettingFragment.class.getSimpleName();

    private Button writeButton;
    private EditText tagNameEdit;
    private RadioGroup punchGroup;
    private RadioButton inButton;
    private RadioButton outButton;
    private RadioButton clearButton;

    NfcAdapter nfcAdapter;
    Tag tag;
    AesEcbCipher cipher;
    /**
     * Set by writeTag before scanning and read when a tag arrives. Clear mode sets it to a single
     * space.
     */
    String pendingPayload = null;
    /**
     * Decides whether onIntentReceived erases the tag or writes the encrypted payload to it.
     */
    boolean clearMode = false;

    // input method, to show the soft keyboard for entering the tag name
    InputMethodManager inputMethodManager;

    /**
     * Holds the key text derived from the tag UID in onIntentReceived.
     */
    String tagData;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // set listener for the host activity to dispatch new Intent
        ((AdminSettingNFCActivity) activity).setIntentListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_nfc, container, false);

        writeButton = (Button) view.findViewById(R.id.btnWriteTag);
        tagNameEdit = (EditText) view.findViewById(R.id.edtTagName);
        punchGroup = (RadioGroup) view.findViewById(R.id.rdGroupPunch);
        inButton = (RadioButton) view.findViewById(R.id.rdIn);
        // In is checked by default, so the group starts with a selection.
        inButton.setChecked(true);
        outButton = (RadioButton) view.findViewById(R.id.rdOut);
        clearButton = (RadioButton) view.findViewById(R.id.rdClear);

        writeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

        // Picks up a tag from the launching intent if the activity was started by one.
        tag = getActivity().getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (nfcAdapter == null) {
            ToastHelper.showCenteredToast(getHostActivity(), getResources().getString(R.string.tag_has_no_uid));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // disable foreground dispatch here (a device without NFC has no adapter)
        if (nfcAdapter != null) {
            // onResume does not re-enable dispatch, so after a pause the user has to press write
            // again before a tag is caught.
            nfcAdapter.disableForegroundDispatch(getHostActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every pending request tagged TAG, so no server callback runs after the fragment
        // is destroyed.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnWriteTag) {
            writeTag();
        }
    }

    private AdminSettingNFCActivity getHostActivity() {
        return (AdminSettingNFCActivity) getActivity();
    }

    private void enableTagDiscovery() {
        // enable foreground dispatch mode to catch specific NFC intent
        IntentFilter[] intentFiltersArray = {new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(getActivity(),
                    NfcHelper.createPendingIntent(getActivity()), intentFiltersArray,
                    null);
        }
    }

    private void writeTag() {
        // -1 means no radio button in the group is checked.
        if (punchGroup.getCheckedRadioButtonId() != -1) {
            String tagName = tagNameEdit.getText().toString().trim();

            if (clearButton.isChecked()) {
                pendingPayload = " ";

                clearMode = true;

                //start to scan tag
                enableTagDiscovery();
                // show progress dialog
                showProgress(getResources().getString(R.string.touch_tag_clear));
            } else {
                clearMode = false;

                // With no name, the fragment only prompts for one: no scan starts and no progress
                // is shown.
                if (TextUtils.isEmpty(tagName)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.str_confirm));
                    builder.setMessage(getString(R.string.str_input_tagname));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            tagNameEdit.requestFocus();
                            inputMethodManager = (InputMethodManager) getHostActivity().getSystemService(getHostActivity().INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                // Toggles the soft keyboard so the user can type into the focused
                                // name field.
                                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                            }

                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                } else {
                    //start to scan tag
                    enableTagDiscovery();

                    if (inButton.isChecked()) {

                        // build the punch-in payload
                        pendingPayload = PunchCodec.encode("S", tagName).toString();

                        AppLogger.logVerbose(pendingPayload);
                    } else if (outButton.isChecked()) {
                        // build the punch-out payload
                        pendingPayload = PunchCodec.encode("E", tagName).toString();

                        AppLogger.logVerbose(pendingPayload);
                    }
                    // show progress dialog
                    showProgress(getString(R.string.touch_tag_write));
                }
            }
        } else {
            ToastHelper.showCenteredToast(getActivity(), getString(R.string.str_choose_action_tag));
            punchGroup.requestFocus();
        }
    }

    /**
     * `key` is the encrypted text that was written to the tag. The whole list, including the new
     * entry, is sent to the server, not just this tag.
     */
    private void saveTag(String key, String tagName) {
        NFCModel nfcModel = new NFCModel();
        nfcModel.name = tagName;
        nfcModel.key = key;
        nfcModel.isChecked = true;

        // add the new tag to the nfc list
        ListNFCModel listNFCModel = getHostActivity().getModel();

        listNFCModel.add(nfcModel);

        saveToServer(true, listNFCModel);
    }

    public void saveToServer(boolean isShowProgress, ListNFCModel listNFCModel) {
        if (isShowProgress) {
            showLoading();
        }

        SetNFCOldApiRequest request = new SetNFCOldApiRequest(getHostActivity(),
                listNFCModel,
                new com.android.volley.Response.Listener<BaseModelResponse>() {

                    @Override
                    public void onResponse(final BaseModelResponse response) {
                        hideProgress(false);

                        // Only a response code of 1 counts as success; any other code shows the
                        // warning dialog.
                        if (1 == response.getCode()) {
                            ToastHelper.showCenteredToast(getHostActivity(), getString(R.string.str_save_success));
                        } else {
                            getHostActivity().buildNegativeDialog(getHostActivity(), getString(R.string.str_warning), getString(R.string.str_set_nfc_not_success),
                                    getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // on server error, log the message and tell the user the tag is not registered
                hideProgress(false);

                TraceLogger.logError(TAG, error.getMessage());
                ToastHelper.showCenteredToast(getHostActivity(), getString(R.string.str_set_nfc_not_success));
            }
        });

        request.setTag(TAG);

        RequestManager.getInstance(getHostActivity()).addToRequestQueue(request);
    }

    @Override
    public void onIntentReceived(final Intent intent) {
        String action = intent.getAction();
        // Intents with any other action are ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            tag = getActivity().getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null && tag.getId() != null) {

                // derive the 16 character cipher key from the tag uid
                tagData = HexUtils.bytesToHex(tag.getId());
                tagData += "YOUR_KEY_SUFFIX_HERE";
                if (tagData.length() > 16) {
                    tagData = tagData.substring(0, 16);
                }
                cipher = new AesEcbCipher(tagData);

                String encrypted = cipher.encrypt(pendingPayload);

                // The bytes of the encrypted text become the body of a text/plain NDEF record.
                byte encryptedBytes[] = encrypted.getBytes();

                if (clearMode) {
                    //clear mode, write empty message
                    if (NfcHelper.writeTag(NfcHelper.createNdefMessage("text/plain", new byte[0]), tag)) {
                        ToastHelper.showCenteredToast(getHostActivity(), getString(R.string.clear_success));

                        getHostActivity().finish();
                    } else {
                        ToastHelper.showCenteredToast(getHostActivity(), getString(R.string.fail_clear_tag));
                    }
                } else {
                    if (tag != null) {
                        if (NfcHelper.writeTag(NfcHelper.createNdefMessage("text/plain", encryptedBytes), tag)) {
                            ToastHelper.showCenteredToast(getHostActivity(), getResources().getString(R.string.write_success));
                            // The tag is registered with the server only after the physical write
                            // succeeds, using the name re-read from the field and trimmed.
                            saveTag(encrypted, tagNameEdit.getText().toString().trim());
                        } else {
                            ToastHelper.showCenteredToast(getHostActivity(), getResources().getString(R.string.fail_write_tag));
                        }
                    } else {
                        ToastHelper.showCenteredToast(getHostActivity(), getResources().getString(R.string.fail_write_tag));
                    }
                }

                // Reached in both branches, so the scan progress is hidden whether or not the
                // write succeeded.
                hideProgress(false);
            } else {
                // A tag without a UID cannot supply a key, so the user is shown a dialog whose two
                // buttons both just close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                builder.setTitle(getResources().getString(R.string.tag_has_no_uid));
                builder.setMessage(getResources().getString(R.string.tag_has_no_uid));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.create().show();
            }
        }
    }
}
