package com.talmedex.nfc_app.service.manager;

import com.android.volley.toolbox.HurlStack;

/**
 * The stack every request goes through: HttpURLConnection, with the platform's TLS checks.
 */
public class DefaultHttpStack extends HurlStack {
}
