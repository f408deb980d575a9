package jp.torrevia.neptune.plugin.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.torrevia.neptune.plugin.etc.NPDevice;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewController {
	
    private static final String TAG = WebViewController.class.getSimpleName();
    
   /**
    * 外部ブラウザのフックキー
    */
	private static final String EXTERNAL_BROWSER_HOOK_KEY = "extbrowseropen:";
	
    /**
     * WebViewを保持
     */
    private static FrameLayout layout = null;

	/**
	 * activity
	 */
	private Activity mActivity = null;
	
	/**
	 * WebViewインスタンス
	 */
	private WebView mWebView = null;
	
	/**
	 * プログレスバー
	 */
	private ProgressBar mProgress = null;
	
	/**
	 * WebViewの位置、サイズを変更する場合
	 */
	private int mX = 0,mY = 0;
	/**
	 * Read only when openWebView first builds the container and passed as-is to
	 * FrameLayout.LayoutParams, so both pixel sizes and MATCH_PARENT (-1) or WRAP_CONTENT (-2) are
	 * accepted; left at 0, the container is laid out with zero width and height.
	 */
	private int mWidth = 0,mHeight = 0;
	
	/**
	 * ページの読み込みが完了したかどうか
	 */
	private boolean mIsLoadFinished = false;
	
	/**
	 * 成功ステータスを受け取るやつ
	 */
	private String mIsLoadSuccess = "error";

	/**
	 * アプリ固有値
	 */
	private String mAppVersion = null;
	/**
	 * Each of these becomes a request header in loadUrl, and a null or empty value leaves that
	 * header out.
	 */
	private String mGuid = null;
	private String mOsType = null;
	private String mCountryCode = null;

	/**
	 * openWebView builds its views from the activity stored here, so this must come first;
	 * isInitialized reports whether it has run. The country code is read once here and reused for
	 * every load.
	 */
	public void init(final String guid, final String osType, final Activity activity) {
		mActivity = activity;
		mAppVersion = NPDevice.getVersion(activity);
		mGuid = guid;
		mOsType = osType;
		mCountryCode = NPDevice.getCountryCode();
	}
	
	/**
	 * Does nothing before the first openWebView. It detaches the container from the activity's
	 * content root, or only empties it if that root is not found, and then releases the WebView.
	 * Because mWebView ends as null, the next openWebView builds a fresh view, while mActivity is
	 * kept so that isInitialized stays true.
	 */
	public void destroy() {
		if(mWebView != null) {
			FrameLayout rootFrameLayout = (FrameLayout) mActivity.findViewById(android.R.id.content);
			
			if(rootFrameLayout != null) {
				rootFrameLayout.removeView(layout);
			} else {
				layout.removeAllViews();
			}
			layout = null;
			mWebView.destroy();
			mWebView = null;
			mProgress = null;
			mAppVersion = null;
			mGuid = null;
			mOsType = null;
		}
	}
	
	
    /**
     * hasError ties onReceivedError to the next onPageStarted or onPageFinished: after an error,
     * the next of those callbacks returns early, clears the flag and sends nothing to Unity.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        boolean hasError = false;
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean result;
        	if (url.startsWith("neptune://")) {

        		// クエリパラメータをJSONにしてUnity側へ送信
        		try {
        			final Uri uri = Uri.parse(url);
        			final Map<String, String> queryParamMap = new HashMap<String, String>();
        			final Set<String> set = uri.getQueryParameterNames();
        			for (String key : set) {
        				queryParamMap.put(key, uri.getQueryParameter(key));
        			}
        			final String queryParamJson = JSON.encode(queryParamMap);
        			UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", queryParamJson);
        		} catch (JSONParseException e) {
        			e.printStackTrace();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}

                mWebView.stopLoading();
                result = true;
                
			} else if (url.startsWith(EXTERNAL_BROWSER_HOOK_KEY)) {
				//遷移先のURLを再度指定
				String loadUrl = url.replace(EXTERNAL_BROWSER_HOOK_KEY, "");
				// String.replace removes every occurrence of the prefix, so "extbrowseropen:"
				// followed by a web address leaves just that address to open.
				mWebView.stopLoading();
				
                //外部アプリを呼び出し
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl));
                // Adding CATEGORY_BROWSABLE and clearing the component and selector means the
                // implicit intent can match only activities that declare the browsable category.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                // When no activity matches, nothing is started, but the URL is still consumed and
                // never loaded in this WebView.
                ComponentName cn = i.resolveActivity(mActivity.getPackageManager());
                if (cn != null) {
                	mActivity.startActivity(i);
                }
                result = true;
                
			} else {
				//外部ブラウザを立ち上げるURLとして登録した場合
				for(String externalBrowserUrl : NPWebView.getExternalBrowserUrlList()) {
					// URLs starting with a registered prefix are handed to an app that can open them,
					// if any, and never loaded in this WebView.
					if(url.startsWith(externalBrowserUrl)) {
						mWebView.stopLoading();

						//外部アプリを呼び出し
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (i.resolveActivity(mActivity.getPackageManager()) != null) {
							mActivity.startActivity(i);
						}
						result = true;
						return result;
					}
				}
				
				//URLデータをUnity側へ送信
				try {
					// URLs that reach this point are reported as {"OpenWebView": url}, and the
					// WebView itself loads them.
					JSONObject jsonData = new JSONObject();
					jsonData.put("OpenWebView", url);

					UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", jsonData.toString());
				} catch(JSONException e) {
					e.printStackTrace();
				}

				// Returning false lets the WebView go on loading the URL normally.
				result = false;
			}

            return result;
        }

        /* WebView のエラー出力 */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

        	//	読み込み結果を出力
        	mIsLoadSuccess = "error";
        	// Finished is set even on failure, so a caller polling getIsLoadFinished stops waiting
        	// and then reads "error" from getIsLoadSuccess.
        	mIsLoadFinished = true;
            hasError = true;
            if (!failingUrl.startsWith("neptune://")) {
            	//	エラーを出力
            	try {
					JSONObject jsonData = new JSONObject();
					jsonData.put("Tag", "Error");
					jsonData.put("Code", String.valueOf(errorCode));
					jsonData.put("Description", description);

					UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", jsonData.toString());
				} catch(JSONException e) {
					e.printStackTrace();
				}
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	// After an error this returns before the success state is set, so getIsLoadSuccess
        	// keeps returning "error" for that load.
        	if (hasError) {
        		hasError = false;
        		return;
        	}
        	
        	//	読み込み結果を出力
        	mIsLoadSuccess = "success";
        	mIsLoadFinished = true;
        	
            if (!url.startsWith("neptune://")) {
            	UnityPlayer.UnitySendMessage("_webViewReceiver", "OnPageFinished", url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	if (hasError) {
        		hasError = false;
        		return;
        	}
        	
            UnityPlayer.UnitySendMessage("_webViewReceiver", "onPageStarted", url);
        }        
    };
	

    /**
     * 指定したURLへ適用する
     * @param url 埋め込むページのURL
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void loadUrl(String url, String param, String header) {
    	
    	//	ヘッダーを設定
    	//	viewクラスがnullじゃないかのチェック
    	if (mWebView != null)
    	{
	    	//	generate query
	    	mIsLoadFinished = false;
	    	// Resetting both flags makes the getters report an unfinished, unsuccessful load until
	    	// one of the client callbacks runs.
	    	mIsLoadSuccess = "error";
	    	if (!TextUtils.isEmpty(param)) {
	    		// param is appended verbatim, so it must already be an encoded query string; for
	    		// example, url "page" with param "a=1" becomes "page/?a=1".
	    		url += "/?" + param;
	    	}

	    	// Headers are added only for non-empty values, and header goes into Authorization
	    	// unchanged.
	    	final Map<String, String> extraHeaders = new HashMap<String, String>();
	    	if(!TextUtils.isEmpty(mAppVersion)) {
	    		extraHeaders.put("X-AppVer", mAppVersion);
	    	}
	    	if(!TextUtils.isEmpty(mGuid)) {
	    		extraHeaders.put("x-guid", mGuid);
	    	}
	    	if(!TextUtils.isEmpty(mOsType)) {
	    		extraHeaders.put("x-ostype", mOsType);
	    	}
	    	if (!TextUtils.isEmpty(mCountryCode)) {
				extraHeaders.put("country_code", mCountryCode);
	    	}
	    	if (!TextUtils.isEmpty(header) ) {
				extraHeaders.put("Authorization", header);
	    	}
	    	mWebView.loadUrl(url, extraHeaders);
    	} else {
    		Log.i(TAG, "loadUrl is null");
    	}
    }
    
	
	/**
	 * 表示位置を設定して、WebView表示を行う
	 * @param url
	 * @param header
	 */
    @SuppressLint("SetJavaScriptEnabled")
	public void openWebView(String url, String header, String param, boolean isHidden, boolean isProgressHidden) {
    	
    	//	WebViewを開く
    	if (mWebView == null) {
    		//	レイアウトを設定
    		layout = new FrameLayout(mActivity);
    		// The current position and size are captured here only; a later setPosition does not
    		// move an already created container.
    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.NO_GRAVITY);
        	params.setMargins(mX, mY, 0, 0);
        	mActivity.addContentView(layout, params);
    		layout.setLayoutParams(params);
    		layout.setFocusable(true);
    		layout.setFocusableInTouchMode(true);
    		
    		//	WebViewを初期化
    		mWebView = new WebView(mActivity);
    		// This must come after the WebView is constructed, because setBackgroundTransparent
    		// dereferences mWebView without a null check.
    		setBackgroundTransparent();    		
    		layout.addView(mWebView);
    		
    		// isHidden and isProgressHidden take effect only when the view is first created; later
    		// calls ignore them, and isHiddenWebView changes visibility afterwards.
    		if (isHidden) {
    			layout.setVisibility(View.GONE);
    			mWebView.setVisibility(View.GONE);
    		} else {
    			layout.setVisibility(View.VISIBLE);
    			mWebView.setVisibility(View.VISIBLE);
    		}
    		
	    	//	WebViewに対して設定
	    	WebSettings webSettings = mWebView.getSettings();
	    	webSettings.setSupportZoom(false);
	    	webSettings.setJavaScriptEnabled(true);
	    	webSettings.setDefaultTextEncodingName("utf-8");
	    	mWebView.setWebViewClient(mWebViewClient);
	    	
	    	//	プログレスバーを設定
	    	if (!isProgressHidden) {
		    	// When the progress bar is hidden, mProgress stays null, which is why the chrome
		    	// client checks it before each use.
		    	mProgress = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleSmall);
		    	layout.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	        	mProgress.setMax(100);
	        	mProgress.setVisibility(View.GONE);
	        } 
	        
	        //	イベント設定
	        mWebView.setWebChromeClient(new WebChromeClient() {
	        	// newProgress runs from 0 to 100; at 40 the bar is shown at 40 of its maximum of
	        	// 100, and at 100 it is hidden again.
	        	@Override
	        	public void onProgressChanged(WebView view, int newProgress) {
	        		//	読み込み中はプログレスバーを、完了したら消す
	        		if (newProgress < 100) {
	        			if (mProgress != null) {
		        			mProgress.setVisibility(View.VISIBLE);	
		        			mProgress.setProgress(newProgress);
	        			}
	        		} else {
	        			if (mProgress != null) {
	        				mProgress.setVisibility(View.GONE);
	        			}
	        		}
	        	}
	        });

    	}
    	// Runs on every call, so repeated openWebView calls reuse the existing view and only load
    	// the new URL.
    	loadUrl(url, param, header);
    }
    
    /**
     * 現在のページを再読み込みする
     */
    public void reLoad() {
    	if (mWebView != null) {
    		mWebView.reload();
    	}
    }
    
    /**
     * 表示位置と表示するWebViewのサイズをセットする
     * @param x　接地座標
     * @param y　接地座標
     * @param width　幅
     * @param height　高さ
     */
    public void setPosition(int x, int y, int width, int height) {
    	// Values are only stored; they take effect the next time openWebView creates the
    	// container.
    	mX = x;
    	mY = y;
    	mWidth = width;
    	mHeight = height;
    }

    /**
     * ページが読み込み完了したかどうか
     * @return true - 完了(成功・エラー問わず) / false - 未完了
     */
    public boolean getIsLoadFinished() {
    	return mIsLoadFinished;
    }
	
    /**
     * 成功ステータスを文字列にて、受け取るために使用
     * @return success - 成功 / error - エラーまたは未成功
     */
    public String getIsLoadSuccess() {
    	return mIsLoadSuccess;
    }
	
    /**
     * WebViewの表示・非表示を行う
     * @param isHidden
     */
    public void isHiddenWebView(boolean isHidden) {
    	// Only the container's visibility is checked, while both the container and the WebView are
    	// changed; before openWebView this does nothing.
    	if(mWebView != null) {
    		if (isHidden) {
    			if (layout.getVisibility() != View.GONE) {
	    			layout.setVisibility(View.GONE);
	    			mWebView.setVisibility(View.GONE);
    			} else {
    				Log.i(TAG, "WebView already hidden");
    			}
    		} else {
    			if (layout.getVisibility() != View.VISIBLE) {
	    			layout.setVisibility(View.VISIBLE);
	    			mWebView.setVisibility(View.VISIBLE);
    			} else {
    				Log.i(TAG, "WebView already open");
    			}
    		}
    	}
    }
    
    public boolean isInitialized() {
    	// This becomes true after init and stays true after destroy.
    	return mActivity != null;
    }
    
    /**
     * キャッシュをクリアする
     */
    public void cleanCache() {
        if (mWebView != null) {
            // Passing true also removes the cache files on disk, not only the in-memory cache.
            mWebView.clearCache(true);
        }
    }
    
    /**
     * WebViewの履歴を次に進む
     * @return
     * 次のページに進めた時はtrue
     * 進めなかった場合はfalse
     */
	public boolean openNextPage() {
		// The result is false both when no WebView exists and when there is no forward history.
		boolean isSuccess = false;
		if (mWebView != null) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
				isSuccess = true;
			} else {
				isSuccess = false;
				Log.i(TAG, "goForward false");
			}
		}
			
		return isSuccess;
	}
    
    /**
     * WebViewの履歴を前に戻る
     * @return
     * 前のページに戻れた時はtrue
     * 戻れなかった場合はfalse
     */
	public boolean openPrevPage() {
		boolean isSuccess = false;
		if (mWebView != null) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				isSuccess = true;
			} else {
				Log.i(TAG, "canGoBack false");
				isSuccess = false;
			}
		}
			
		return isSuccess;
	}
	
	/**
	 * 指定したIntのa(アルファチャンネル),r,g,bの色で、ページの背景を塗りつぶす
	 * 例r -> min:0 max:255 
	 * @param a
	 * @param r
	 * @param g
	 * @param b
	 */
	public void setBackgroundColor(int a, int r, int g, int b) {
		if (mWebView != null) {
			// All four values at 0 take the transparent path, which also sets a hardware layer.
			// Otherwise each component is expected in 0–255, because Color.argb packs them into
			// one int without clamping; for example, (255, 255, 0, 0) gives opaque red.
			if (a == 0 && r == 0 && g == 0 && b == 0) {
				setBackgroundTransparent();
			} else 
				mWebView.setBackgroundColor(Color.argb(a, r, g, b));
		}
	}
	
	/**
	 * 背景を透過設定にする
	 */
	private void setBackgroundTransparent() {
		// Callers must ensure mWebView exists, since it is used here without a check.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
    	mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
	}
}
