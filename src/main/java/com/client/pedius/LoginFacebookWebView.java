/*
 * Runs the Facebook web login inside a WebView and hands the result to the rest of the login flow.
 * It loads a server page with the token taken from the launching intent, and watches each page
 * start for the success or error page. On success it stores the token in encrypted preferences and
 * opens LoginFacebook. On error it shows a dialog whose OK and cancel both lead back to LoginNew.
 * MyWebChromeClient moves page progress into the progress bar, and every navigated URL is shown in
 * the text field.
 */
package com.client.pedius;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.client.pedius.util.SharedPreferencesManagerImpl;

public class LoginFacebookWebView extends PediusBaseActivity {

    final Activity activity = this;

    private TextView tv;
    private WebView webView;
    private ProgressBar progress;

    private String token;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestFeature must be called before setContentView, which is why it comes before the
        // layout is set.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_webview);


        WebView webView = findViewById(R.id.webView);
        this.progress = findViewById(R.id.progressBar);
        this.tv = findViewById(R.id.urlField);

        // Matches the 0 to 100 range that WebChromeClient reports in onProgressChanged.
        progress.setMax(100);

        // The launching intent must carry a "token" extra. Without extras, getExtras() returns
        // null and this line throws.
        token=getIntent().getExtras().getString("token").toString();

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // MyWebChromeClient forwards page progress to the bar.
        webView.setWebChromeClient(new MyWebChromeClient());

        // Controllo stato del dowload
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);


                // The success page is matched with contains, so a query string after it still
                // matches. The error page must match exactly, ignoring case.
                if (url.contains("https://app.login-host.example/googlelogin/registration_success.php"))
                {
                    // The value stored is the token this screen was started with, not anything
                    // read from the page.
                    saveTempToken(token);
                    finish();
                    startActivity(new Intent(LoginFacebookWebView.this,LoginFacebook.class));

                }

                if (url.equalsIgnoreCase("https://app.login-host.example/googlelogin/registration_error.php"))
                {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginFacebookWebView.this)

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.error))
                            .setMessage(getString(R.string.error_login_failed))
                            .setPositiveButton(R.string.recovery_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {



                                    finish();
                                    startActivity(new Intent(LoginFacebookWebView.this,LoginNew.class));
                                }

                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                            startActivity(new Intent(LoginFacebookWebView.this,LoginNew.class));

                        }
                    });
                    alertDialog.show();
                }



            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged; the screen stays open on whatever the WebView
                // shows.
                Log.d("APP","url: "+failingUrl);

            }

            @Override
            public  boolean shouldOverrideUrlLoading(WebView view, String url) {
                tv.setText(url);
                // Returning false lets the WebView load the URL itself; the override only shows
                // the URL in the text field.
                return false;
            }
        });



        // Load Url
        webView.loadUrl("https://app.login-host.example/facebooklogin/facebook-php-sdk-master/examples/pediusfacebooklogin.php?pedius_token="+token);


    }


    public void saveTempToken(String tokenFacebook) {

        SharedPreferencesManagerImpl sharedPreferencesManagerImpl = new SharedPreferencesManagerImpl(getApplicationContext());

        SharedPreferences preferences = sharedPreferencesManagerImpl.getEncryptedSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // commit is synchronous, so the token is stored before LoginFacebook starts.
        editor.putString("s_facebook_token", tokenFacebook).commit();
    }

    public void setValue(int progress) {
        this.progress.setProgress(progress);
    }

    /**
     * Passes each progress update to setValue, which moves the bar.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

}
