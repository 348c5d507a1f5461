/*
 * Runs a small in-app browser: a WebView, an address field and a progress bar, plus back, forward,
 * refresh and clear handlers that take a View, as layout click handlers do. The WebViewClient
 * shows the bar and copies each loading URL into the field, the WebChromeClient advances the bar,
 * and finishing a page hides it. Pressing Enter in the field loads its text after a scheme is
 * added if needed. When the network is up, a native ad fills a reserved view, either from
 * AppHelper.nativeAd or from a new AdLoader. onCreate ends by loading whatever address the field
 * holds from the layout.
 */
package ph.zennolix.calculatorvault.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.widget.MobEditView;

public class BrowserActivity extends Activity {

    WebView webView;
    ProgressBar progressBar;
    MobEditView urlInput;
    MyApplication app;
    AdLoader adLoader;

    private String withScheme(String url) {
        return (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://".concat(url);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void setupUrlInput() {
        urlInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event of Enter loads a page, so one press loads once.
                // Returning true consumes it; any other key returns false and reaches the field
                // normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    webView.loadUrl(withScheme(urlInput.getText().toString()));
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    private void setupWebView() {
        // Form data is not kept by the WebView; the password setting is applied only on releases
        // before KitKat.
        webView.getSettings().setSaveFormData(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setSavePassword(false);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // The field is overwritten with each page's URL as loading starts, so it follows
                // link taps, redirects and back/forward moves, not just typed addresses.
                urlInput.setText(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100; onPageStarted resets the bar to 0 for each new
                // page.
                progressBar.setProgress(newProgress);
            }
        });
    }

    /**
     * Does nothing when the WebView has no earlier page; forward works the same way with later
     * pages.
     */
    public void back(View v) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void clear(View v) {
        urlInput.setText("");
    }

    public void forward(View v) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        urlInput = (MobEditView) findViewById(R.id.txtUrl);
        app = (MyApplication) getApplication();
        setupWebView();
        setupUrlInput();
        final View adView = findViewById(R.id.ntv);
        final NativeAdView nativeAdView = (NativeAdView) adView;

        // With no network the ad view is hidden and no ad is requested. Otherwise a cached
        // AppHelper.nativeAd is shown at once, or a loader is built to fetch one.
        if (AppHelper.isNetworkConnected(BrowserActivity.this)) {
            if (AppHelper.nativeAd != null) {
                AppHelper.populateNativeAdView(BrowserActivity.this,
                        AppHelper.nativeAd, nativeAdView);
                adView.setVisibility(View.VISIBLE);
            } else {
                // The view stays in its layout visibility until an ad arrives; onNativeAdLoaded
                // makes it visible and fills it.
                adLoader = new AdLoader.Builder(BrowserActivity.this, getResources().getString(R.string.snt))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                adView.setVisibility(View.VISIBLE);
                                AppHelper.populateNativeAdView(BrowserActivity.this,
                                        ad, nativeAdView);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // Closing an ad triggers another request from the same loader.
                                adLoader.loadAd(new AdRequest.Builder().build());
                            }
                        })
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            // Runs whenever the network is up, whichever branch supplied the ad shown here.
            AppHelper.loadNativeAd(BrowserActivity.this);
        } else {
            adView.setVisibility(View.GONE);
        }
        // The first page is whatever text the address field holds after the layout is inflated.
        webView.loadUrl(withScheme(urlInput.getText().toString()));
    }

    public void refresh(View v) {
        webView.reload();
    }
}
