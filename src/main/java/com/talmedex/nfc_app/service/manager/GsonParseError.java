package com.talmedex.nfc_app.service.manager;

import com.android.volley.ParseError;

/**
 * Parse error that also keeps the response body that failed to parse.
 */

public class GsonParseError extends ParseError {
  private String body;

  public GsonParseError(Throwable e, String body) {
    super(e);
    this.body = body;
  }
}
