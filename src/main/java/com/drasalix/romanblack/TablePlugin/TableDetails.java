/*
 * Shows the web page linked from a table row inside a WebView, working from a locally cached copy
 * of its HTML. create() reads the Row and Widget from the intent extras and checks connectivity. A
 * background thread then downloads the page into the cache file when online and no URL is stored
 * in the session, or, when offline, requires that file to exist already. Background threads and
 * WebViewClient callbacks reach the UI only by sending message codes to handler, which shows or
 * hides the progress dialog, builds the WebView or closes the activity. Link clicks go to a mail
 * chooser, to an external viewer for non-HTML "application" content types probed with getPageType,
 * or are loaded in place and saved as the session URL.
 */
package com.drasalix.romanblack.TablePlugin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.appbuilder.sdk.android.AppBuilderModule;
import com.appbuilder.sdk.android.Widget;
import com.appbuilder.statistics.StatisticsCollector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class is the Table Plugins's details activity. It shows Table's widget
 * HTML page.
 */
public class TableDetails extends AppBuilderModule {

    /**
     * Request code used when a file is opened in an external application.
     */
    private final int DOWNLOAD_REQUEST_CODE = 1000;

    /**
     * HTML page load progress message.
     */
    private final int SHOW_PROGRESS = 0;

    /**
     * HTML page load finished message.
     */
    private final int HIDE_PROGRESS = 1;

    /**
     * Internet connection warning message.
     */
    private final int NEED_INTERNET_CONNECTION = 2;

    /**
     * Loading aborted message, closes the activity.
     */
    private final int LOADING_ABORTED = 5;

    /**
     * HTML page webview show message.
     */
    private final int SHOW_WEBVIEW = 6;

    /**
     * Stop load page message.
     */
    private final int STOP_LOADING = 7;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * runs every UI action below there, even when the message comes from a worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the warning first and finishes the activity 5000 ms later, so the toast
                // stays visible before the screen closes.
                case NEED_INTERNET_CONNECTION: {
                    Toast.makeText(TableDetails.this,
                            "To retrieve data, you must have an Internet connection.",
                            Toast.LENGTH_LONG).show();
                    // This Handler is created inside handleMessage, so it also posts to the main
                    // thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 5000);
                    break;
                }
                case SHOW_PROGRESS: {
                    showProgress();
                    break;
                }
                case HIDE_PROGRESS: {
                    hideProgress();
                    break;
                }
                case LOADING_ABORTED: {
                    closeActivity();
                    break;
                }
                case SHOW_WEBVIEW: {
                    showWebView();
                    break;
                }
                // Unlike NEED_INTERNET_CONNECTION, this only halts the current WebView load and
                // keeps the activity open.
                case STOP_LOADING: {
                    Toast.makeText(TableDetails.this, "Cannot load Url,you must have internet connection.", Toast.LENGTH_LONG).show();
                    webView.stopLoading();
                    break;
                }
            }
        }
    };
    /**
     * This widget is used to show HTML page.
     */
    private WebView webView = null;
    /**
     * ProgressDialog is used while HTML page is loading.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Path to cached HTML page file.
     */
    private String cachePath = "";
    /**
     * Holds the last URL opened in the WebView and is mirrored into the module session with
     * setSession. A non-empty value read in create() means a page was already opened, so the
     * download step is skipped.
     */
    private String currentUrl = "";
    /**
     * Guards the progress dialog so that only the first onPageStarted after an idle state opens
     * it.
     */
    private states stateThis = states.EMPTY;
    /**
     * Set once in create() from the active network; it is not refreshed later, so link handling
     * uses the state seen at start.
     */
    private boolean isOnline = false;
    private String youTubeUrl = "";
    /**
     * Original page URL, used as the base URL when the cached HTML is loaded, so relative links
     * resolve against the web page and not the cache file.
     */
    private String pageUrl = null;

    /**
     * States enumeration.
     */
    private enum states {

        /**
         * The cycle is EMPTY, then LOAD_START in onPageStarted, LOAD_PROGRESS in showProgress,
         * LOAD_COMPLETE in onPageFinished, and back to EMPTY in hideProgress.
         */
        EMPTY,
        LOAD_START,
        LOAD_PROGRESS,
        LOAD_COMPLETE;
    }

    @Override
    public void create() {

        try {
            setContentView(R.layout.romanblack_table_details);
            setTitle("HTML page");

            /* Here we process intent parameters. If they are empty we finish
            activity. showWebView() is called otherwise. */
            Intent currentIntent = getIntent();
            Bundle store = currentIntent.getExtras();
            final Row item = (Row) store.getSerializable("item");

            // A missing row or an empty URL both close the activity through LOADING_ABORTED,
            // without starting any network work.
            if (item == null) {
                handler.sendEmptyMessage(LOADING_ABORTED);
            } else if (item.getUrl().length() == 0) {
                handler.sendEmptyMessage(LOADING_ABORTED);
            } else {
                Widget widget = (Widget) store.getSerializable("Widget");
                if (widget != null && widget.getTitle().length() > 0) {
                    setTitle(widget.getTitle());
                }

                // isConnectedOrConnecting also counts a network that is still connecting as
                // online.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnectedOrConnecting()) {
                    isOnline = true;
                }

                // The session value survives between openings of this module; null is normalized
                // to "" so the length checks below work.
                currentUrl = (String) getSession();
                if (currentUrl == null) {
                    currentUrl = "";
                }

                pageUrl = item.getUrl();
                // Example: cache path "/c", widget order 3 and URL hash "ab" give "/c/table-3/ab",
                // so each row of each table widget gets its own file.
                cachePath = widget.getCachePath() + "/table-" + widget.getOrder() + "/" + item.getUrlMd5();
                // The download blocks on the network, so it runs off the UI thread and reports
                // back only through handler messages.
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            File cache = new File(cachePath);
                            if (isOnline) {
                                if (currentUrl.length() == 0) {
                                    String content = null;
                                    try {
                                        URL url = new URL(item.getUrl());
                                        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                                        StringBuilder sb = new StringBuilder();
                                        //reading page content, for saving in cache
                                        try {
                                            // readLine strips line terminators, so each line gets
                                            // "\n" appended again; the stored copy therefore uses
                                            // "\n" endings only.
                                            for (;;) {
                                                String str = in.readLine();
                                                if (str == null) {
                                                    break;
                                                }
                                                sb.append(str).append("\n");
                                            }
                                        } finally {
                                            in.close();
                                        }

                                        //transform content  in string
                                        content = sb.toString();

                                        // Any old copy is removed and the parent folders are
                                        // created, so the write below starts from a fresh empty
                                        // file.
                                        if (cache.exists()) {
                                            cache.delete();
                                        }

                                        //try to create new file
                                        cache.getParentFile().mkdirs();
                                        cache.createNewFile();

                                    } catch (Exception ex) {
                                        handler.sendEmptyMessage(NEED_INTERNET_CONNECTION);
                                        return;
                                    }

                                    // A failed write is ignored and the WebView is still shown
                                    // with whatever the file holds.
                                    try {
                                        BufferedWriter bw = new BufferedWriter(new FileWriter(cache));
                                        bw.write(content);
                                        bw.close();
                                    } catch (Exception ex) {
                                    }
                                }
                            } else {
                                // Offline with an existing cache file falls through to show the
                                // cached copy; offline without one closes the activity.
                                if (!cache.exists()) {
                                    handler.sendEmptyMessage(NEED_INTERNET_CONNECTION);
                                    return;
                                }
                            }
                            handler.sendEmptyMessage(SHOW_WEBVIEW);
                        } catch (Exception ex) {
                            logError("TableDeatails.Thread.run()", ex);
                        }
                    }
                }.start();
            }
        } catch (Exception error) {
            logError("TableDeatails.create()", error);
        }
    }

    /**
     * Stops network activity and removes the dialog when the activity leaves the foreground;
     * stateThis is left unchanged.
     */
    @Override
    public void pause() {
        if (webView != null) {
            webView.stopLoading();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void destroy() {
        if (webView != null) {
            webView.stopLoading();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * This method does creating and setting WebView.
     */
    private void showWebView() {
        try {
            // The cache file's location as a file URL; the WebView itself is loaded from the
            // file's contents with pageUrl as the base.
            currentUrl = "file://" + cachePath;
            /* Display HTML in WebView. */
            webView = findViewById(R.id.romanblack_tableDetails);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginsEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);

            // Clears the back history before the cached page is loaded.
            webView.clearHistory();
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // currentUrl is saved to the session here, so a later opening of the module
                    // skips the download.
                    if (stateThis == states.EMPTY) {
                        currentUrl = url;
                        setSession(currentUrl);
                        stateThis = states.LOAD_START;
                        handler.sendEmptyMessage(SHOW_PROGRESS);
                    }

                    //if the link points to an embedded video, open it in YouTube
                    if (url.contains("youtube.com/embed")) {
                        youTubeUrl = url;
                        handler.sendEmptyMessage(HIDE_PROGRESS);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com")).setData(Uri.parse(youTubeUrl)));
                    }

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Marks completion; hideProgress then resets the state to EMPTY so the next
                    // navigation can show the dialog again.
                    stateThis = states.LOAD_COMPLETE;
                    handler.sendEmptyMessage(HIDE_PROGRESS);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        boolean retval = false;
                        // Any URL that contains "mailto" is parsed as a mail link and offered to
                        // mail apps through a chooser, instead of being loaded.
                        if (url.contains("mailto")) {
                            MailTo mailto = MailTo.parse(url);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("plain/text");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
                            i.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
                            i.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
                            TableDetails.this.startActivity(Intent.createChooser(i, "Send mail..."));
                            retval = true;
                        } else {
                            if (!isOnline) {
                                handler.sendEmptyMessage(HIDE_PROGRESS);
                                handler.sendEmptyMessage(STOP_LOADING);
                            } else {
                                //the page type is asked off the UI thread, then the link is opened here or elsewhere
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // A blocking HTTP request, which is why it runs on this
                                        // worker thread.
                                        final String pageType = getPageType(url);
                                        // Posts the decision back to the main thread, because the
                                        // WebView and startActivity are used from there.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Example: "application/pdf" opens externally;
                                                    // "application/xhtml+xml" contains "html" and stays
                                                    // in the WebView; "text/html" and a null result also
                                                    // stay.
                                                    if (pageType != null && pageType.contains("application") && !pageType.contains("html") && !pageType.contains("xml")) {
                                                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), DOWNLOAD_REQUEST_CODE);
                                                    } else {
                                                        view.getSettings().setLoadWithOverviewMode(true);
                                                        view.getSettings().setUseWideViewPort(false);
                                                        view.setBackgroundColor(Color.WHITE);

                                                        // Saves the followed link as the session URL before
                                                        // loading it.
                                                        currentUrl = url;
                                                        setSession(currentUrl);
                                                        view.getSettings().setLoadWithOverviewMode(true);
                                                        view.getSettings().setUseWideViewPort(true);
                                                        view.setBackgroundColor(Color.WHITE);
                                                        view.loadUrl(url);
                                                    }
                                                } catch (Exception e) {
                                                    logError("TableDetails.WebViewClient.shouldOverrideUrlLoading()", e);
                                                }
                                            }
                                        });
                                    }
                                }.start();
                                // Returns at once so the WebView does not load the URL itself; the
                                // posted runnable later loads it or hands it to another app.
                                return true;
                            }

                            // Reached only when offline, because the online branch has already
                            // returned. The URL is recorded, and NEED_INTERNET_CONNECTION closes
                            // the activity after its delay.
                            currentUrl = url;
                            setSession(currentUrl);
                            if (!isOnline) {
                                handler.sendEmptyMessage(HIDE_PROGRESS);
                                handler.sendEmptyMessage(NEED_INTERNET_CONNECTION);
                            }
                        }

                        // False here for non-mail links, so the WebView may begin the load that
                        // the queued STOP_LOADING message then stops.
                        return retval;
                    } catch (Exception e) {
                        logError("TableDetails.WebViewClient.shouldOverrideUrlLoading()", e);
                        throw new RuntimeException();
                    }
                }
            });

            // Reads the cache file back line by line; a read failure leaves the buffer empty.
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(cachePath)));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                br.close();
            } catch (Exception e) {
            }

            /* Here HTML data is set if it's not empty. */
            String html = sb.toString();
            // With an empty or missing cache nothing is loaded and the WebView stays blank.
            if (html.length() > 0) {
                webView.loadDataWithBaseURL(pageUrl, html, "text/html", "utf-8", null);
            }

            // Dismisses the dialog after one second even if no load callback does so.
            handler.sendEmptyMessageDelayed(HIDE_PROGRESS, 1000);
        } catch (Exception ex) {
            logError("TableDetails.showHTML()", ex);
        }
    }

    /**
     * Shows ProgressDialog.
     */
    private void showProgress() {
        // Moves LOAD_START on to LOAD_PROGRESS; other states are left as they are.
        if (stateThis == states.LOAD_START) {
            stateThis = states.LOAD_PROGRESS;
        }

        try {
            // Each call creates a new indeterminate dialog and keeps only the newest one in
            // progressDialog.
            progressDialog = ProgressDialog.show(this, null, "Loading...", true);
            // Cancelling the dialog, for example with Back, aborts and closes the whole activity.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.sendEmptyMessage(LOADING_ABORTED);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Hides ProgressDialog.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Resetting to EMPTY lets the next onPageStarted open the progress dialog again.
        stateThis = states.EMPTY;
    }

    /**
     * This method closes TableDetails activity.
     */
    private void closeActivity() {
        // Dismisses the dialog before finish() so it does not stay attached to the closing
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    /**
     * Sends a full GET request and returns the Content-Type header value, such as "text/html;
     * charset=utf-8". It falls back to "page" when the response has no such header or an
     * IOException occurs, and returns null only if logging an error itself fails.
     */
    private String getPageType(String url) {
        String pageType = "page";
        try {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();

                try {
                    // getContentType() is null when the header is missing; that
                    // NullPointerException is caught, so "page" is kept.
                    pageType = entity.getContentType().getValue();
                } catch (NullPointerException ex) {
                }
                client.getConnectionManager().shutdown();
            } catch (IOException ex) {

            } catch (Exception e) {
                Log.e("", e.getMessage());
            }
            return pageType;
        } catch (Exception ex) {
            logError("WebPlugin.getPageType()", ex);
        }

        return null;
    }

    /**
     * This method logs exception trace.
     * @param methodName method name where error occurred.
     * @param e thrown exception.
     */
    private void logError(String methodName, Exception e) {
        // Reports the exception to the statistics collector, tagged with the given method name.
        StatisticsCollector.newError(e, methodName);
    }
}
