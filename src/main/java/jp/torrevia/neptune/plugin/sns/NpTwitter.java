/*
 * Builds Android share intents that post a URL from a Unity game, optionally with a PNG image, and
 * reports results to the Unity object NpTwitterSingleton through UnitySendMessage. One eagerly
 * created instance holds the debug flag and a package whitelist. setAppWhiteList must fill the
 * whitelist before tweetWithImage, which shows a chooser limited to installed whitelisted apps;
 * tweetWithImageImplicit launches without filtering. Both launches use request codes that the host
 * activity must pass on to onActivityResult, which turns them into completion callbacks. Image
 * files are exposed through a FileProvider whose authority comes from the caller's package name.
 */
package jp.torrevia.neptune.plugin.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jp.torrevia.neptune.utils.NPCallable;
import jp.torrevia.neptune.utils.NpPermissionManager;

/**
 * Twitter関連の機能を提供
 */
public class NpTwitter {

    private static final String TAG = NpTwitter.class.getSimpleName();

    /**
     * Created at class load, so every caller shares the same whitelist and debug flag.
     */
    private static NpTwitter instance = new NpTwitter();

    public static NpTwitter getInstance(){
        return instance;
    }

    private boolean isDebug = false;

    /**
     * Package names of the share apps allowed in the chooser. Because it is a set, adding a name
     * twice has no effect, and nothing here ever clears it.
     */
    private HashSet<String> mAppWhiteList = new HashSet<>();

    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to choose between
     * the text-only and image callbacks and ignores any other code.
     */
    public static final int RC_TWITTER = 10002;
    public static final int RC_TWITTER_IMAGE = 10003;

    /** このプラグインのコールバックを受け取るゲームオブジェクトの名前 */
    private static final String CALLBACK_GAMEOBJ_NAME = "NpTwitterSingleton";

    /**
     * デバッグログを有効にする
     *
     * @param isDebug デバックログを出力する場合にはtrue
     */
    @NPCallable
    public void enableDebugLog(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * ホワイトリストに含むアプリを設定
     * @param packageName ホワイトリストアプリメッケージ名
     */
    @NPCallable
    public void setAppWhiteList(String packageName) {
        // Each call adds one package, so allowing several apps takes several calls.
        debugLog("ホワイトリスト追加 パッケージ : " + packageName);
        mAppWhiteList.add(packageName);
    }

    /**
     * ツイートして画像を添付する
     *
     * @param activity 現在のアクティビティ
     * @param tweetUrl tweetするURL
     * @param saveFilePathName ツイートしたい画像ファイル(絶対パス)
     * @param packageName アプリパッケージ名
     */
    @NPCallable
    public void tweetWithImage( Activity activity, String tweetUrl, String saveFilePathName, String packageName ) {
        debugLog("imagePath = " + saveFilePathName);

        Intent tweetIntent = new Intent();
        tweetIntent.setAction(Intent.ACTION_SEND);

        // Set in each branch below; it only decides which callback onActivityResult sends later.
        int requestCode = 0;
        // A null or empty path sends text only, with the URL as plain share text.
        if(TextUtils.isEmpty(saveFilePathName)) {
            // 画像を指定しない場合
            tweetIntent.setType("text/plain");
            tweetIntent.putExtra(Intent.EXTRA_TEXT, tweetUrl);

            requestCode = RC_TWITTER;
        } else {
            // 画像を指定する場合
            tweetIntent.setType("image/png");
            tweetIntent.putExtra(Intent.EXTRA_TEXT, tweetUrl);

            // 添付するファイル
            File shareFile = new File(saveFilePathName);
            // The authority must match a FileProvider declared in the app manifest, and the file
            // must lie under one of its configured paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri shareUri = FileProvider.getUriForFile(activity.getApplicationContext(), packageName + ".fileprovider", shareFile );
            // Below Lollipop, read and write access to the content URI is granted, one package at
            // a time, to every activity that can handle the send intent. The query runs before
            // EXTRA_STREAM is added, so it matches on the action and the image type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                PackageManager pm = activity.getApplicationContext().getPackageManager();
                List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    String pkgName = resolveInfo.activityInfo.packageName;
                    activity.getApplicationContext().grantUriPermission(pkgName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            tweetIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

            requestCode = RC_TWITTER_IMAGE;
        }

        // 対応ホワイトリストアプリに絞る
        Intent newIntent = createChooserTwitterClient(activity.getApplicationContext(), tweetIntent);

        // A null result means no installed handler is on the whitelist, for example when
        // setAppWhiteList was never called. Unity then gets onTweetWithImageFaild with the code
        // 302, and no activity starts.
        if (newIntent == null) {
            debugLog("ホワイトリストに対応するアプリがインストールされていません。");
            UnityPlayer.UnitySendMessage(
                    CALLBACK_GAMEOBJ_NAME,
                    "onTweetWithImageFaild",
                    "302");
        } else {
            activity.startActivityForResult(newIntent, requestCode);
        }

    }


    /**
     * Builds the same intents as tweetWithImage, with two differences. Without an image it opens
     * tweetUrl as a VIEW URI, so the value must parse as a URI rather than free text. The
     * whitelist is also not applied, so the system picks or asks for the handler and throws
     * ActivityNotFoundException if none exists.
     */
    @NPCallable
    public void tweetWithImageImplicit(Activity activity, String tweetUrl, String saveFilePathName, String packageName) {
        debugLog("imagePath = " + saveFilePathName);
        Intent tweetIntent;

        int requestCode = 0;
        if(TextUtils.isEmpty(saveFilePathName)) {
            // 画像を指定しない場合
            tweetIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(tweetUrl) );
            requestCode = RC_TWITTER;
        } else {
            // 画像を指定する場合
            tweetIntent = new Intent();
            tweetIntent.setAction(Intent.ACTION_SEND);
            tweetIntent.setType("image/png");
            tweetIntent.putExtra(Intent.EXTRA_TEXT, tweetUrl);

            File shareFile = new File(saveFilePathName);
            Uri shareUri = FileProvider.getUriForFile(activity.getApplicationContext(), packageName+ ".fileprovider", shareFile );
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                PackageManager pm = activity.getApplicationContext().getPackageManager();
                List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    String pkgName = resolveInfo.activityInfo.packageName;
                    activity.getApplicationContext().grantUriPermission(pkgName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            tweetIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

            requestCode = RC_TWITTER_IMAGE;
        }

        activity.startActivityForResult(tweetIntent, requestCode);

    }

    /**
     * Returns NpPermissionManager's check for the external-storage write permission.
     */
    @NPCallable
    public static boolean isStoragePermission (Activity activity) {
        return NpPermissionManager.isCheckPermission(NpPermissionManager.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * ホートリストに対応するIntentを作成する。
     * ホワイトリストに対応するIntent(インストールされている　＆ 指定に一致)
     * @param context コンテキスト
     * @param intent 変更する前のIntent
     * @return 変更された後のIntent。対応するアプリが一つも該当しない場合nullを返す。
     */
    private Intent createChooserTwitterClient(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // prepare list of all intents
        List<Intent> newIntents = null;
        Intent newIntent = null;
        List<ResolveInfo> resInfo = pm.queryIntentActivities(
                intent,PackageManager.MATCH_DEFAULT_ONLY
        );
        // Takes the activities that accept the intent and sorts them by display label, so the
        // chooser order is predictable. Each one whose package is whitelisted becomes an explicit
        // copy of the intent. Because the whitelist is a set, each handler is added at most once.
        if (!resInfo.isEmpty()){
            Collections.sort(resInfo, new ResolveInfo.DisplayNameComparator(pm));
            newIntents = new ArrayList<Intent>();
            for (ResolveInfo resolveInfo : resInfo) {
                for (String app : mAppWhiteList) {
                    if (app.equals(resolveInfo.activityInfo.packageName)) {
                        Intent targetedIntent = new Intent(intent);
                        targetedIntent.setPackage(resolveInfo.activityInfo.packageName);
                        targetedIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        newIntents.add(targetedIntent);
                    }
                }
            }
            // 一つもfilterされなかった場合はnullのまま
            if (!newIntents.isEmpty()) {
                // The first targeted intent becomes the chooser's main target, under an empty
                // title, and the rest go in EXTRA_INITIAL_INTENTS. For example, handlers sorted as
                // A, B, C with B and C whitelisted give a chooser that targets B and holds C as
                // its one extra entry.
                newIntent = Intent.createChooser(newIntents.remove(0), "");
                // add follow intents to the chooser
                newIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, newIntents.toArray(new Parcelable[] {}));
            }
        }
        return newIntent;
    }

    /**
     * 結果を受け取る
     * @param requestCode ハンドラーに通知されるイベントキー
     * @param resultCode 起動先のアクティビティが返す結果のコード
     * @param data インテントを含むUriが入っている。この値はnullであることもある
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Whether the result is OK, canceled or any other code, each branch sends the same
        // complete message with an empty argument, so Unity only learns that the share screen
        // closed.
        if (RC_TWITTER_IMAGE == requestCode) {
            debugLog("responseCode = " + resultCode);

            if (resultCode == Activity.RESULT_OK) {
                UnityPlayer.UnitySendMessage(
                        CALLBACK_GAMEOBJ_NAME,
                        "onTweetWithImageComplete",
                        "");
            } else if( resultCode == Activity.RESULT_CANCELED ){
                UnityPlayer.UnitySendMessage(
                        CALLBACK_GAMEOBJ_NAME,
                        "onTweetWithImageComplete",
                        "");

            } else {
                UnityPlayer.UnitySendMessage(
                        CALLBACK_GAMEOBJ_NAME,
                        "onTweetWithImageComplete",
                        "");
            }
        } else if (RC_TWITTER == requestCode) {

            if (resultCode == Activity.RESULT_OK) {
                UnityPlayer.UnitySendMessage(
                        CALLBACK_GAMEOBJ_NAME,
                        "onTweetComplete",
                        "");
            } else if( resultCode == Activity.RESULT_CANCELED ){
                UnityPlayer.UnitySendMessage(
                        CALLBACK_GAMEOBJ_NAME,
                        "onTweetComplete",
                        "");

            } else {
                UnityPlayer.UnitySendMessage(
                        CALLBACK_GAMEOBJ_NAME,
                        "onTweetComplete",
                        "");
            }
        }

    }

    /**
     * Adds a marker prefix and writes the message only while enableDebugLog(true) is in effect.
     */
    private void debugLog(String message) {
        if (isDebug) {
            Log.d(TAG, "#=#=# " + message);
        }
    }

}
