/*
 * Asks the server to reset a user's password from an email address and an ID card number. The
 * Reset header button calls resetPassword, which checks both fields, builds the lertParams XML
 * request by hand and posts it through a RequestTask with this activity as listener.
 * onRequestCompleted parses the reply: an error element is passed to Utils.alertError, and any
 * other reply shows a confirmation whose OK button opens Index. mAlertDialog holds the dialog
 * shown last so onPause can dismiss it.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ForgotPassword extends BaseActivity implements AsyncActivity {

    SharedPreferences preferences;
    EditText txtEmail;
    EditText txtIdCard;
    /**
     * Dialog shown last, either an alert or the confirmation; passed to the Utils alert helpers
     * and dismissed in onPause.
     */
    AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get preferences
        preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);

        txtEmail = (EditText) findViewById(R.id.forgotpassword_txtEmail);
        txtIdCard = (EditText) findViewById(R.id.forgotpassword_txtIdCard);
    }

    /**
     * Reads both fields; if either is empty, a required-fields alert is shown and no request is
     * sent.
     */
    public void resetPassword() {
        String email = txtEmail.getText().toString();
        String idCard = txtIdCard.getText().toString();

        // A field holding only spaces is not empty here and is sent as typed.
        if (email.equals("") || idCard.equals("")) {
            Utils.alert(this, getString(R.string.require_all_fields), mAlertDialog);
        } else {
            // Builds the whole body by concatenation rather than through Utils.genRequestBody; the
            // common block carries the device type, DEVICE_ID, DEVICE_VERSION, an empty authen,
            // and the saved language and country, falling back to the defaults when none are
            // stored.
            String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            msg += "<lertParams type=\"ilertu.user-password-reset\">";
            msg += "\t<common>";
            msg += "\t\t<device>";
            msg += "\t\t\t<deviceType>android</deviceType>";
            msg += "\t\t\t<deviceId>" + Constants.DEVICE_ID
                    + "</deviceId>";
            msg += "\t\t\t<currentVersion>" + Constants.DEVICE_VERSION
                    + "</currentVersion>";
            msg += "\t\t</device>";
            msg += "\t\t<authen/>";
            msg += "\t\t<lastedUpdateDate/>";
            msg += "\t\t<appId>online.v2.branch.thai</appId>";
            msg += "\t\t<language>"
                    + preferences.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE)
                    + "</language>";
            msg += "\t\t<country>"
                    + preferences.getString(Constants.PREF_COUNTRY, Constants.DEFAULT_COUNTRY)
                    + "</country>";

            msg += "\t</common>";
            msg += "\t<user>";
            msg += "\t\t<authen>";
            // htmlEncode escapes markup characters so user input cannot close the element early;
            // a&b is sent as a&amp;b.
            msg += "\t\t\t<email>" + TextUtils.htmlEncode(email) + "</email>";
            msg += "\t\t</authen>";
            msg += "\t\t<idCard>" + TextUtils.htmlEncode(idCard) + "</idCard>";
            msg += "\t</user>";
            msg += "</lertParams>";

            RequestTask task = new RequestTask();
            task.setListener(this);
            // The task receives the URL first and the request body second.
            task.execute(new String[]{Constants.URL_RESET_PASSWORD, msg});
        }
    }

    @Override
    public void onRequestCompleted(String results) {
        // A null result shows nothing, so the user can press Reset again.
        if (results != null) {
            DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(results));
                Document document;
                document = builder.parse(is);

                if (document.getElementsByTagName("error").getLength() > 0) {
                    Utils.alertError(this, document, mAlertDialog);
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            this);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(R.string.password_reset)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            // OK opens Index; this activity itself is not finished
                                            // here.
                                            Intent myIntent = new Intent(ForgotPassword.this, Index.class);
                                            ForgotPassword.this.startActivity(myIntent);
                                        }
                                    });

                    // create alert dialog
                    mAlertDialog = alertDialogBuilder.create();

                    // show it
                    mAlertDialog.show();
                }
            } catch (Exception e) {
                // Parse failures are only logged; no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_forgotpassword;
    }

    @Override
    protected void setTitle() {
        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
        Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
        // The left button only finishes this screen, returning to whichever one opened it.
        mButton.setText(getString(R.string.sign_in));
        mButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }

        });
        TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
        mTextView.setText(getString(R.string.reset_password));
        Button btnReset = TitleUtils.addTopRightButton(this, mRelativeLayout);
        btnReset.setText(getString(R.string.reset));
        btnReset.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Reset runs the field check and the request; the result arrives later in
                // onRequestCompleted.
                resetPassword();
            }

        });
    }
}
