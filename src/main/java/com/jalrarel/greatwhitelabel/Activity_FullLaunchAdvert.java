/*
 * Shows a full-screen launch advert and then Activity_Main. onCreate first makes sure AppConfig
 * and ArticleCache are loaded. It then loads the phone or tablet advert into a WebView, either as
 * embedded HTML or as a URL, depending on "ad_type", blanks both advert settings and sets a
 * five-second countdown. The countdown starts from onPageFinished in url mode, or from an
 * "advert_loaded:N" console message with N above 1 in embed mode. It then ticks once a second
 * through Handler posts until openMain runs. The shared skipped flag ends the countdown: Skip
 * opens main at once, while Open or a link tapped after load leaves the screen waiting with no
 * auto-close.
 */
package com.jalrarel.greatwhitelabel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("SetJavaScriptEnabled")
public class Activity_FullLaunchAdvert extends AppCompatActivity {
    /**
     * Once true, pending ticks stop and the text reads just "Advertisement"; it is never reset
     * after onCreate.
     */
    private boolean skipped;
    /**
     * Counts down from 5 in tick; set to 0 when the embedded advert reports it should close.
     */
    private int secondsLeft;
    private TextView countdownView;

    class LaunchAdvertWebViewClient extends WebViewClient {
        private Activity_FullLaunchAdvert owner;
        /**
         * Only set in url mode, so in embed mode every navigation goes to the default WebView
         * handling.
         */
        private boolean loaded = false;

        LaunchAdvertWebViewClient(Activity_FullLaunchAdvert activity) {
            super();
            this.owner = activity;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // In embed mode the countdown waits for the console message instead.
            if (((String) AppConfig.getInstance().settings.get("ad_type")).equals("url")) {
                owner.startCountdown();
                this.loaded = true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Check if load has finished
            if (!loaded) {
                // Until the first load finishes, redirects and navigation stay inside the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Tapping a link after load stops the countdown, so returning from the opened page
            // lands on a waiting advert screen.
            skipped = true;
            updateCountdownText();

            //Open the link
            Intent intent = new Intent(this.owner, Activity_GenericWebView.class);
            // Empty content makes Activity_GenericWebView load the url, and isAdvert selects its
            // AdvertWebViewClient.
            intent.putExtra("content", "");
            intent.putExtra("url", url);
            intent.putExtra("isAdvert", true);
            this.owner.startActivity(intent);

            return true;
        }
    }

    class LaunchAdvertChromeClient extends WebChromeClient {
        private Activity_FullLaunchAdvert owner;

        LaunchAdvertChromeClient(Activity_FullLaunchAdvert activity) {
            super();
            this.owner = activity;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            //Detect when advert has loaded
            if (consoleMessage.message().startsWith("advert_loaded:")) {
                // The text after the prefix must parse as an integer: "advert_loaded:3" gives 3
                // and starts the countdown, while "advert_loaded:1" or "advert_loaded:0" goes
                // straight to the main screen.
                int result = Integer.parseInt(consoleMessage.message().replace("advert_loaded:", ""));

                //Check the reported advert value
                if (result > 1) {
                    //More than 1: show the advert and start countdown
                    this.owner.startCountdown();
                } else {
                    //Otherwise close advert immediately
                    this.owner.secondsLeft = 0;
                    this.owner.openMain();
                }
            }

            // Every console message is reported as handled, not just the advert signal.
            return true;
        }
    }

    /**
     * Setting skipped makes any tick still pending return, and it stops the final delayed call
     * from opening main a second time.
     */
    private void openMain() {
        skipped = true;
        updateCountdownText();

        Intent intent = new Intent(this, Activity_Main.class);
        startActivity(intent);
        finish();
    }

    private void tick() {
        if (skipped) return;

        updateCountdownText();

        // Trace from 5: startCountdown shows 5, and after 1 s tick shows 5 again and drops to 4.
        // Ticks at 2 to 5 s show 4, 3, 2 and 1, and the last drops to 0. openMain then runs at 6
        // s.
        secondsLeft--;

        if (secondsLeft > 0) {
            // new Handler() binds to the calling thread's looper, which here is the main thread,
            // so every tick runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 1000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skip, Open or an advert link in the last second has already left the countdown.
                    if (!skipped) openMain();
                }
            }, 1000);
        }
    }

    private void updateCountdownText() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (skipped) {
                    countdownView.setText("Advertisement");
                } else {
                    countdownView.setText("Advertisement will close in " + secondsLeft + " seconds");
                }
            }
        });
    }

    /**
     * Called by both web clients; each call starts its own one-second tick chain.
     */
    public void startCountdown() {
        updateCountdownText();

        //Start countdown
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000);
    }

    /**
     * The only ways out are Skip, the countdown ending or the embedded advert reporting 1 or less.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.fullLaunchAdvert);

        //Get config
        if (!AppConfig.initWithContext(this).loaded) {
            // Config and cache must be ready before this method reads settings and
            // ArticleCache.isTablet below. A config load failure is swallowed.
            try {
                // Any later read of settings assumes the config is present, even when this load
                // has failed silently.
                AppConfig.getInstance().loadConfig();
            } catch (Exception e) {}
        }

        //Get article cache
        if (!ArticleCache.getInstance().loaded) {
            // cacheDir must be set before readCache, since the read uses it.
            ArticleCache.getInstance().cacheDir = this.getCacheDir().getPath();
            ArticleCache.getInstance().readCache();
        }

        //Load view
        WebView webView = (WebView) findViewById(ResourceIds.ViewIds.advertWebView);
        // JavaScript is required for the embedded advert script and for the console message that
        // starts the countdown.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LaunchAdvertWebViewClient(this));
        webView.setWebChromeClient(new LaunchAdvertChromeClient(this));
        // When ArticleCache.isTablet is true the tablet ad markup is used, otherwise the phone one.
        // INSERT_RANDOM_NUMBER_HERE is replaced with randomId().
        if (((String) AppConfig.getInstance().settings.get("ad_type")).equals("embed")) {
            // The advert script and the reset style are wrapped around the device-specific advert
            // markup; with a null base URL, relative links in the markup have no origin.
            webView.loadDataWithBaseURL(null, "<html><head>" +
                    AppConfig.getInstance().advertScript +
                    "<style type='text/css'>*, html{padding:0px;margin:0px;}body{background:#000;}a{background:#000;display:block;width:100%;"
                    +
                    "overflow:hidden;position:relative;}img{background:#000;display:block;width:100%;}</style></head><body>" +
                    (ArticleCache.getInstance().isTablet ?
                            (String) AppConfig.getInstance().settings.get("android_tablet_launch_ad") :
                            (String) AppConfig.getInstance().settings.get("android_phone_launch_ad")).replace(
                            "INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().randomId())) +
                    "</body></html>", "text/html", "UTF-8", null);
        } else if (((String) AppConfig.getInstance().settings.get("ad_type")).equals("url")) {
            // If "ad_type" is neither "embed" nor "url", nothing loads and the countdown never
            // starts, so only Skip leaves the screen.
            webView.loadUrl(ArticleCache.getInstance().isTablet ?
                            (String) AppConfig.getInstance().settings.get("android_tablet_launch_ad") :
                            (String) AppConfig.getInstance().settings.get("android_phone_launch_ad"));
        }

        //Clear launch adverts from config
        AppConfig.getInstance().settings.put("android_phone_launch_ad", "");
        // From here on, reads of either advert setting in this process get an empty string instead
        // of the advert.
        AppConfig.getInstance().settings.put("android_tablet_launch_ad", "");

        //Setup countdown
        countdownView = (TextView) findViewById(ResourceIds.ViewIds.advertCountdown);
        // Set before any load callback can call startCountdown, since both arrive later on the
        // main thread.
        secondsLeft = 5;
        skipped = false;

        //Setup buttons
        Button skipButton = (Button) findViewById(ResourceIds.ViewIds.advertSkipButton);
        Button openButton = (Button) findViewById(ResourceIds.ViewIds.advertOpenButton);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip leaves for the main screen at once.
                openMain();
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open only stops the countdown; the screen stays until Skip is pressed.
                skipped = true;
                updateCountdownText();
            }
        });

    }
}
