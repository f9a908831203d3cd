/*
 * Shows offline user-guide pages from the app's assets in a WebView. Pages are named by index 0 to
 * 3 under a folder taken from a locale string resource. The start page comes from the "page"
 * intent extra. After each page loads, the WebView client reads the page index from its URL and
 * enables or disables the Home and Next buttons. Back walks the WebView history before leaving the
 * activity.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class Activity_Userguide extends Activity {	
	
	/**
	 * Index of the final page; Next is disabled while it is shown.
	 */
	private static final int LAST_PAGE_IDX = 3;
	private WebView mwWebview;
	private UserGuideWebViewClient mWebViewClient;
	private Button mwButtonHome;
	private Button mwButtonNext;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestFeature must run before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.help_offline);

        mwWebview = (WebView) findViewById(R.id.webview);
        mwWebview.getSettings().setJavaScriptEnabled(false);
        mWebViewClient = new UserGuideWebViewClient(Activity_Userguide.this, mwWebview);
        mwWebview.setWebViewClient(mWebViewClient);
        
        // A missing extra starts at page 0.
        final int page = getIntent().getIntExtra("page", 0);
        	        
        if (savedInstanceState != null) {
        	// Restores the saved history; the requested page is still loaded afterwards.
        	mwWebview.restoreState(savedInstanceState);
        }

		if (Log._VERBOSE) {
			Log.d(getClass(), "onCreate");
		}

		mwWebview.loadUrl(mWebViewClient.getUrl(page));
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mwButtonHome = (Button) findViewById(R.id.btn_home);
		mwButtonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mwWebview.loadUrl(mWebViewClient.getUrl(0));
			}
		});
		mwButtonNext = (Button) findViewById(R.id.btn_next);
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebViewClient.goNext();
			}
		});
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Only the WebView's state is put in the bundle.
		mwWebview.saveState(outState);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r;
		
        // At the start of history the default handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mwWebview.canGoBack()) {
        	mwWebview.goBack();
            r = true;
        } else {
        	r = super.onKeyDown(keyCode, event);
        }
        return r;
	}
	
	private class UserGuideWebViewClient extends WebViewClient {
		private Context mContext;
		private WebView mWebView;
		private int mPage;
		
		UserGuideWebViewClient(Context context, WebView webView) {
			mContext = context;
			mWebView = webView;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every link opens inside this WebView instead of an external browser.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (Log._VERBOSE) {
				Log.d(getClass(), "onPageFinished " + url);
			}
			// the page index is the single digit right before ".html"
			mPage = 0;
			// For ".../2.html" the char before ".html" is "2", so mPage is 2. A non-digit there
			// leaves mPage at 0.
			int p = url.indexOf(".html");
			if (p > 0) {
				try {
					// Only one digit is read, so page indices above 9 would be misread.
					mPage = Integer.parseInt(url.substring(p - 1, p));
				} catch (NumberFormatException e) {
				}
			}
			mwButtonHome.setEnabled(mPage != 0);
			mwButtonNext.setEnabled(mPage != LAST_PAGE_IDX);
		}
		
		public void goNext()
		{
			// Wraps from the last page back to 0; on the last page the Next button is disabled
			// anyway.
			int nextPageIdx = (mPage < LAST_PAGE_IDX) ? mPage + 1 : 0;
			mWebView.loadUrl(getUrl(nextPageIdx));
		}
		
		public String getUrl(int pageIdx) {
			return "file:///android_asset/" + mContext.getString(R.string.locale) + "/" + pageIdx + ".html";
		}
	}
}
