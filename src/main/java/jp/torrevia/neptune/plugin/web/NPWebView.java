/*
 * A static list of URL prefixes, filled from Unity, whose links the web view hands to another app.
 */
package jp.torrevia.neptune.plugin.web;

import java.util.ArrayList;
import java.util.List;

import jp.torrevia.neptune.utils.NPCallable;

/**
 * WebView内で外部ブラウザに渡すURLを保持
 */
public class NPWebView {

	private static final List<String> mExternalBrowserUrlList = new ArrayList<String>();

	/**
	 * このURLで始まるリンクを外部アプリで開くように登録する
	 */
	@NPCallable
	public static void addExternalBrowserUrl(String url) {
		mExternalBrowserUrlList.add(url);
	}

	/**
	 * Returns the live list itself, so later additions show through; duplicates stay.
	 */
	public static List<String> getExternalBrowserUrlList() {
		return mExternalBrowserUrlList;
	}
}
