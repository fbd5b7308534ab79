/*
 * Plays the video page named by the "url" extra inside a full-screen WebView, sending a fixed
 * Referer header on the first load and on each allowed navigation. onCreate reads the adblock.txt
 * asset into blockedHosts, enables JavaScript and storage, and installs two clients.
 * PlayerWebViewClient filters requests and navigations; PlayerChromeClient moves HTML5 full-screen
 * video into customViewContainer. customView is non-null while full-screen video is shown, and
 * onKeyDown and onStop check it to leave full screen before anything else. finishOnBack is set
 * after a page with a fixed feed path loads, and it makes the next back press with history close
 * the activity.
 */
package com.calvibex.ad.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.calvibex.ad.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebPlayer extends Activity {
	private WebView webView;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Substrings read one per line. A request whose URL contains any of them gets an empty
	 * response.
	 */
	private Set<String> blockedHosts;
	private String url;
	private View customView;
	/**
	 * Kept so hideCustomView can call its onHideCustomView directly.
	 */
	private PlayerChromeClient chromeClient; 
	private PlayerWebViewClient webClient;
	private boolean finishOnBack = false;

	  public String getHost(String url) {
	    Pattern p = Pattern.compile("^(?:https?:\\/\\/)?(?:[^@\\n]+@)?(?:www\\.)?([^:\\/\\n]+)");
	    Matcher m = p.matcher(url);
	    String host = "";
	    // With no match, for example a URL that starts with a slash, the result is "", which
	    // equals the result for any other such URL.
	    if(m.find()){
	      host = m.group(1);               
	    }
	    return host;
	  }
    
	  public boolean isCustomViewShowing () {
	      return (customView != null);
	  }
	  
	  /**
	   * Goes through the chrome client, so removing the view, notifying the page and clearing
	   * customView all happen in one place.
	   */
	  public void hideCustomView () {
	      chromeClient.onHideCustomView();
	  }
	  
	 
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // requestWindowFeature has to run before setContentView, which comes below.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        // Set fullscreen

	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            getWindow().getDecorView().setSystemUiVisibility(8);
			} else {
	            getWindow().getDecorView().setSystemUiVisibility(
					// Hide the navigation bar, sticky immersive mode
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
	                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	        }
	        setContentView(R.layout.activity_web_player);
		    customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
	        webView = (WebView) findViewById(R.id.webView);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// From API 21, an HTTPS page may not load HTTP subresources.
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	        }
	        // An IOException partway through keeps the lines already read. A missing asset leaves
	        // the set empty, so nothing is blocked.
	        blockedHosts = new HashSet<String>();
	        BufferedReader reader;
	        try {
				final InputStream file = getAssets().open("adblock.txt");
				reader = new BufferedReader(new InputStreamReader(file));
				    String line = reader.readLine();
				    while(line != null){
				        // Lines are added unchanged, so any surrounding spaces become part of the
				        // match.
				        blockedHosts.add(line);
				        line = reader.readLine();
				    }
				    reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        // The "url" extra has to be present; calling equals on a null value throws.
	        url = getIntent().getExtras().getString("url");
	        // With an empty URL the dialog is shown, but the setup below still runs; the activity
	        // finishes only when OK is pressed.
	        if(url.equals("")) {
	        	new AlertDialog.Builder(this)
	            .setTitle("Ошибка")
	            .setMessage("Ссылка на видео не получена. Попробуйте изменить источник видео.")
	            .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) { 
	                	dialog.dismiss();
	                	finish();
	                }
	             }) 
	            .show(); 
	        }

	        webClient = new PlayerWebViewClient();
	        webView.setWebViewClient(webClient);
	       	chromeClient = new PlayerChromeClient();
	        webView.setWebChromeClient(chromeClient);
	        WebSettings webSettings = webView.getSettings();
	        // enable javascript
	        webSettings.setJavaScriptEnabled(true);

	        webSettings.setAllowFileAccess(true);
	        webSettings.setAppCacheEnabled(true);
	        webSettings.setSaveFormData(true);
	        
	        // Each setter is looked up and called by reflection. They share one try, so the first
	        // missing method or failing call skips all the later ones and is only logged.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
	        {
	            try
	            {
	                Method dsmethod = WebSettings.class.getMethod("setDomStorageEnabled",
	                        new Class[] { Boolean.TYPE });
	                dsmethod.invoke(webSettings, new Object[]{Boolean.TRUE });
	                Method databases = WebSettings.class.getMethod("setDatabaseEnabled",
	                        new Class[] { Boolean.TYPE });
	                databases.invoke(webSettings, new Object[] { Boolean.TRUE });

	                Method api_db_path = WebSettings.class.getMethod("setDatabasePath",
	                        new Class[] { String.class });
	                api_db_path.invoke(webSettings, new Object[] { "/data/data/" + getPackageName() + "/databases/" });

	                Method cache_size_method = WebSettings.class.getMethod("setAppCacheMaxSize",
	                        new Class[] { Long.TYPE });
	                // 8 * 1024 * 1024 is 8,388,608 bytes; invoke widens the boxed Integer to the
	                // long parameter.
	                cache_size_method.invoke(webSettings, new Object[] { 8 * 1024 * 1024 });

	                Method api_cp = WebSettings.class.getMethod("setAppCachePath",
	                        new Class[] { String.class });
	                api_cp.invoke(webSettings, new Object[] { "/data/data/" + getPackageName() + "/cache/" });

	                Method cacheEnabled = WebSettings.class.getMethod("setAppCacheEnabled",
	                        new Class[] { Boolean.TYPE });
	                cacheEnabled.invoke(webSettings, new Object[] { Boolean.TRUE });

	                Log.d("WebPlayer","Enabled HTML5-Features");

	            }
	            catch (NoSuchMethodException e)
	            {
	                Log.e("WebPlayer","Reflection fail", e);
	            }
	            catch (InvocationTargetException e)
	            {
	                Log.e("WebPlayer","Reflection fail", e);
	            }
	            catch (IllegalAccessException e)
	            {
	                Log.e("WebPlayer","Reflection fail", e);
	            }

	        }
	        
	        Map<String, String> extraHeaders = new HashMap<String, String>();
	        extraHeaders.put("Referer", "https://online.anidub.com");
	        // The header map applies to this initial load. shouldOverrideUrlLoading passes it
	        // again, but the reload in onPageFinished does not.
	        webView.loadUrl(url, extraHeaders);
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        
	    	// Back first leaves full screen. Otherwise, if the WebView has history, it goes back,
	    	// or the activity finishes when finishOnBack is set. With no history, the default
	    	// handling closes the activity.
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	// if video is on full screen
	            if (isCustomViewShowing()) {	            	        
	            	hideCustomView();
	            	return true;
	            } else if(customView == null && webView.canGoBack()){
	            	// back from ad-page, if present
	            	if(finishOnBack) finish();
	            	else webView.goBack();
	            	return true;
	            }
	        }	        
	        return super.onKeyDown(keyCode, event);
	    }
	    
	    @Override
	    protected void onPause() {
	    	super.onPause(); 
	        webView.onPause();
	    }
	    
	    @Override
	    protected void onResume() {
	    	super.onResume(); 
	        webView.onResume();
	    }
	     
	    @Override
	    protected void onStop() {
	    	super.onStop(); 
	    	// Leaving full screen here puts the WebView back and releases the video view before
	    	// the activity is hidden.
	    	if(isCustomViewShowing()) hideCustomView();
	    }
	    
	    /**
	     * Holds at most one custom view; a request made while one is showing is refused by calling
	     * its callback at once.
	     */
	    class PlayerChromeClient extends WebChromeClient {
		    private View loadingView;
		    @Override
		    public void onShowCustomView(View view,int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
		        // The overload with an orientation forwards to the two-argument one, ignoring
		        // requestedOrientation.
		        onShowCustomView(view, callback);   
		    }

		    @Override
		    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		        if (customView != null) {
		            callback.onCustomViewHidden();
		            return;
		        }                                 

		        // The view and its callback are stored so onHideCustomView can undo these steps
		        // later.
		        customView = view;
		        webView.setVisibility(View.GONE);
		        customViewContainer.setVisibility(View.VISIBLE);
		        customViewContainer.addView(view);
		        customViewCallback = callback; 
		    }
		    @Override 
		    public View getVideoLoadingProgressView() {
		        // Inflated on first use and reused for every later video.
		        if (loadingView == null) {
		            LayoutInflater inflater = LayoutInflater.from(WebPlayer.this);
		            loadingView = inflater.inflate(R.layout.video_progress, null);
		        }
		        return loadingView;
		    }
		    @Override
		    public void onHideCustomView() {
		    	super.onHideCustomView();    // Hide the custom view.
		        // super runs before the check; when nothing is shown, the method stops there.
		        if (customView == null) return;
		             
		        webView.setVisibility(View.VISIBLE);
		        customViewContainer.setVisibility(View.GONE);

		        // Hide the custom view.
		        customView.setVisibility(View.GONE);
		        
		        // Remove the custom view from its container.
		        customViewContainer.removeView(customView);
		        // The page is told that full screen has ended. Nulling customView afterwards makes
		        // isCustomViewShowing false, so the next onShowCustomView is accepted.
		        customViewCallback.onCustomViewHidden();
		        
		        customView = null;
		    }
		}
	    
	    class PlayerWebViewClient extends WebViewClient {
		      @Override
		      public void onPageFinished(WebView view, String url) {
		        // When a page whose URL contains a fixed feed path finishes, the player URL is
		        // loaded again without the Referer map. finishOnBack is then set, so the next back
		        // press with history closes the activity instead of returning to that page.
		        if(url.contains("vk.com/feed")) {
		          // reload player
		          webView.clearView();
		          webView.loadUrl(WebPlayer.this.url);	
		          finishOnBack = true;
		        } 
		        super.onPageFinished(view, url);
		      }
		    	
		      @Override
		      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		    	// Filtering is skipped when the player URL contains a fixed host substring.
		    	// Otherwise every request URL is checked against every entry, and a blank line in
		    	// the asset matches any URL, because contains("") is true.
		    	if(!WebPlayer.this.url.contains("anidub.com")) {
			        for (String blockedHost : blockedHosts) {
			          if (url.contains(blockedHost)) {
			            // An empty text/plain body lets the request complete with no content.
			            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
			          }
			        }
		    	}
		        return super.shouldInterceptRequest(view, url);
		      }
		   
		      @Override
		      public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        Map<String, String> extraHeaders = new HashMap<String, String>();
		        extraHeaders.put("Referer", "https://online.anidub.com");
				if (getHost(WebPlayer.this.url).equals(getHost(url)) || url.contains("vk.com")) {
					view.loadUrl(url, extraHeaders);
		        }
	          	// Returning true on every path means the WebView never follows a link by itself;
	          	// only the loadUrl above navigates.
	          	return true;
		      }
		  }
}
