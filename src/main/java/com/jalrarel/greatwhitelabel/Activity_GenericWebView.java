/*
 * Shows either supplied HTML from the "content" extra or a URL from the "url" extra in a WebView,
 * or passes a mailto: URL to an email chooser. Non-advert screens use GenericPageWebViewClient: it
 * covers URL page loads with Activity_LoadingOverlay and sends every link tap to an ACTION_VIEW
 * intent or the email chooser. Advert screens use AdvertWebViewClient, which lets the page
 * navigate on its own until its first load finishes, then sends taps out and closes this screen.
 * Back steps through the WebView history before finishing.
 */
package com.jalrarel.greatwhitelabel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;

public class Activity_GenericWebView extends AppCompatActivity {

    /**
     * An empty string means the value was not supplied; content takes priority over url.
     */
    public String content = "";
    public String url = "";
    public WebView webView;
    /**
     * Taken from the "isAdvert" extra, which is false when absent; it picks the web client and
     * whether leaving for a link or email also finishes this screen.
     */
    public boolean advert;

    class GenericPageWebViewClient extends WebViewClient {
        private Activity_GenericWebView owner;

        GenericPageWebViewClient(Activity_GenericWebView activity) {
            super();
            this.owner = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // The overlay is only used for URL pages; supplied HTML loads without it.
            if(!owner.url.equals("")) {
                // Clearing the static instance first means that, if the page finishes before the
                // new overlay is created, close() sets closeOnCreate and that overlay closes
                // itself as soon as it starts.
                Activity_LoadingOverlay.instance = null;
                startActivity(new Intent(owner, Activity_LoadingOverlay.class));
                overridePendingTransition(ResourceIds.Anims.slideInOverlay, ResourceIds.Anims.fadeIn);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("mailto:")) {
                try {
                    // Returning true in both branches keeps the WebView from trying to load the
                    // mailto: link itself, even when building the email fails.
                    sendEmail(url);
                    return true;
                } catch(Exception e) {
                    //Do nothing
                    return true;
                }
            }
            else {
                //Open the link
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Every non-mail link leaves the app view through ACTION_VIEW instead of loading
                // in this WebView.
                intent.setData(Uri.parse(url));
                owner.startActivity(intent);

                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!owner.url.equals("")) {
                // Closes the overlay raised in onPageStarted.
                Activity_LoadingOverlay.close(ResourceIds.Anims.fadeIn, ResourceIds.Anims.slideOutOverlay);
            }
        }
    }

    class AdvertWebViewClient extends WebViewClient {
        private Activity_GenericWebView owner;
        /**
         * Before the first page finishes, redirects and script navigation load inside the WebView,
         * so the advert can settle.
         */
        private boolean loaded = false;

        AdvertWebViewClient(Activity_GenericWebView activity) {
            super();
            this.owner = activity;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //Loaded
            this.loaded = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Check if load has finished
            if(!loaded) return super.shouldOverrideUrlLoading(view, url);

            //Open the link
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Once loaded, any navigation is treated as a click on the advert and sent to
            // ACTION_VIEW.
            intent.setData(Uri.parse(url));
            owner.startActivity(intent);

            //If it is an advert then finish activity
            if(owner.advert) {
                // An advert screen closes after handing off its link, so Back returns past it.
                owner.finish();
            }

            return true;
        }
    }

    public void sendEmail(String mailto) throws UnsupportedEncodingException {
        //Get data
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        String[] parts = mailto.split("\\?", 2);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{parts[0].replace("mailto:", "")});

        // Without a query string, only the recipient is filled in.
        if(parts.length > 1) {
            for(String part : parts[1].split("&")) {
                //Subject
                if(part.startsWith("subject=")) {
                    // URLDecoder also turns "+" into a space, and it throws
                    // IllegalArgumentException on a malformed "%" escape.
                    String subject = java.net.URLDecoder.decode(part.replace("subject=", ""), "UTF-8");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                //Body
                else if(part.startsWith("body=")) {
                    String body = java.net.URLDecoder.decode(part.replace("body=", ""), "UTF-8");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                }
                //CC
                else if(part.startsWith("cc=")) {
                    String cc = java.net.URLDecoder.decode(part.replace("cc=", ""), "UTF-8");
                    // Mail apps read CC and BCC as lists of addresses.
                    emailIntent.putExtra(Intent.EXTRA_CC, new String[]{cc});
                }
                //BCC
                else if(part.startsWith("bcc=")) {
                    String bcc = java.net.URLDecoder.decode(part.replace("bcc=", ""), "UTF-8");
                    emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{bcc});
                }
            }
        }

        //Open mail client
        startActivity(Intent.createChooser(emailIntent, "Send Email"));

        //If it is an advert then finish activity
        if(advert) {
            // For adverts, this screen closes once the chooser has been launched.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.genericWebView);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ResourceIds.Drawables.upIndicator);
        }

        // These extras overwrite the field defaults, so the caller supplies both strings;
        // Activity_FullLaunchAdvert passes content as "".
        content = getIntent().getStringExtra("content");
        url = getIntent().getStringExtra("url");
        advert = getIntent().getBooleanExtra("isAdvert", false);

        webView = (WebView)this.findViewById(ResourceIds.ViewIds.genericWebView);
        // Color.parseColor throws if "listing_background_color" is not a colour string.
        webView.setBackgroundColor(Color.parseColor((String)AppConfig.getInstance().settings.get("listing_background_color")));
        webView.getSettings().setJavaScriptEnabled(true);

        // Advert screens skip the overlay and zoom setup below.
        if(advert) webView.setWebViewClient(new AdvertWebViewClient(this));
        else {
            webView.setWebViewClient(new GenericPageWebViewClient(this));
            // Zoom and the wide viewport apply only to URL pages, so supplied HTML renders at its
            // own scale.
            if(!url.equals("")) {
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
            }
        }

        // Supplied HTML is used whenever it is non-empty, even if a url is also given.
        if(!content.equals("")) {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        } else if(!url.equals("")) {
            // A mailto: url opens the chooser straight away and leaves the WebView empty.
            if(url.startsWith("mailto:")) {
                try {
                    sendEmail(url);
                } catch(Exception e) {
                    //Do nothing
                }
            }
            else webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back steps through the WebView history first and finishes the screen only when
                // there is none left.
                if (webView.canGoBack()) webView.goBack();
                else finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes at once, skipping the WebView history that Back walks through.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
