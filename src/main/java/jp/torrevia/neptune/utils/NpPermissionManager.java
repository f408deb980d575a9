/*
 * Maps small integer IDs to Android permission names and reports the permission state to a fixed
 * Unity object as JSON built from the ID and a state code. requestPermissions may show the system
 * dialog, and the answer to that dialog comes back through another callback.
 * isCheckPermissionState only reports the current state, under a separate Unity method name. The
 * static helpers answer directly, without messaging Unity. Below Android 6.0, every path that
 * reports a state reports it as granted.
 */
package jp.torrevia.neptune.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class NpPermissionManager {

	private static final String TAG = NpPermissionManager.class.getSimpleName();
	
	/**
	 * Name of the Unity object that receives every state message sent by unitySendMessage.
	 */
	private static final String CALLBACK_OBJ_NAME = "Neptune.Common.NpPermissionSingleton";

	/* 許可ステータス */
	public static final int PERMISSION_OK            = 1; // 許可している
	public static final int PERMISSION_NG            = 0; // 許可していない
	public static final int PERMISSION_DO_NOT_ASK    = 2; // 二度と聞かない
	
	/* 許可する権限(ID) */
	public static final int ACCESS_FINE_LOCATION     = 0; // 0...位置情報
	/**
	 * These IDs are the keys of mRequestPermissions, and requestPermissions also passes them as
	 * the request code.
	 */
	public static final int WRITE_EXTERNAL_STORAGE   = 1; // 1...ストレージ
	public static final int GET_ACCOUNTS             = 2; // 2...アカウント
	public static final int RECORD_AUDIO             = 3; // 3...マイク
	public static final int READ_PHONE_STATE         = 4; // 4...電話
	public static final int CAMERA                   = 5; // 5...カメラ

	/* 許可する権限(文字列) */
	private static final Map<Integer, String> mRequestPermissions = new HashMap<Integer, String>() {
		{
			// ACCESS_FINE_LOCATION
			put(ACCESS_FINE_LOCATION,   Manifest.permission.ACCESS_FINE_LOCATION);
			
			// WRITE_EXTERNAL_STORAGE
			put(WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			// GET_ACCOUNTS
			put(GET_ACCOUNTS,           Manifest.permission.GET_ACCOUNTS);
			
			// RECORD_AUDIO
			put(RECORD_AUDIO,           Manifest.permission.RECORD_AUDIO);
			
			// READ_PHONE_STATE
			put(READ_PHONE_STATE,       Manifest.permission.READ_PHONE_STATE);
			
			// CAMERA
			put(CAMERA,                 Manifest.permission.CAMERA);
		}
	};

	/* Unityへパーミッション許可/許可しない/二度聞かないステータスを通知するメソッド */
	public static final String CALLBACK_METHOD_NAME = "OnRequestPermissionsResult";
	/**
	 * A separate Unity method name for the check path lets Unity tell a state check apart from the
	 * result of a request.
	 */
	private static final String CHECK_CALLBACK_METHOD_NAME = "OnPermissionsStateCheckResult";
	
	// シングルトンインスタンス
	private static NpPermissionManager instance = new NpPermissionManager();

	// --------------------------------------------------------------
	// シングルトンで実装
	// --------------------------------------------------------------
	private NpPermissionManager() { }
	/**
	 * The single instance is created eagerly when the class loads.
	 */
	public static NpPermissionManager getInstance() {
		return instance;
	}

	@NPCallable
	public void enableDebugLog(final boolean enable) {
		NpLog.enableNativeDebugLog(enable);
	}

	/* 		パーミッション識別値から、用途の説明を表示すべきかを返す
 * 			$ param:permission - パーミッション識別値
 * 				→ NpPermissionManager の ACCESS_FINE_LOCATION や WRITE_EXTERNAL_STORAGE など
 * 			$ return:shouldShowResult - true or false が返る (Android6.0 未満では常に true)
 */
	public static boolean shouldShowRequestPermissionRationale(
			final int permission) throws Exception	{
		
		boolean result;

		// Below Android 6.0 there are no runtime permissions, so this returns true without reading
		// the map.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			result = true;
		}
		else {
			final String permissionSt = mRequestPermissions.get(permission);
			result = UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissionSt);
		}
		return result;
	}
	
	/* 		Android6.0以上のパーミッションを要求する
    		* 		$ param:permission - パーミッション */
	@TargetApi(Build.VERSION_CODES.M)
	@NPCallable
	public void requestPermissions(final int permission) {
    	
		final String permissionSt = mRequestPermissions.get(permission);
		NpLog.d(TAG, "permission = " + permissionSt);

		// Below Android 6.0 the permission is reported as granted at once, through the same
		// callback that a granted permission uses.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			NpLog.i("Unity", "### Android6.0 未満なので権限チェックは処理抜け");
			unitySendMessage(permission, PERMISSION_OK, CALLBACK_METHOD_NAME);
		}

		else if (UnityPlayer.currentActivity.checkSelfPermission(permissionSt) == PackageManager.PERMISSION_GRANTED){
			// 許可されている場合はそのまま通知する
			unitySendMessage(permission, PERMISSION_OK, CALLBACK_METHOD_NAME);	
		}
		else {
			// 許可していなかった場合は許可ダイアログを表示する

			// 許可してもらえるまで許可を促す
			// Whether or not "never ask again" was checked, only the result callback tells Unity
			// the state. The permission ID doubles as the request code, so the result callback can
			// map back to it.
			UnityPlayer.currentActivity.requestPermissions(new String[]{permissionSt}, permission);
		}
	}

	/* 		パーミッションを持っているかチェック
    		* 		$ param:permission - パーミッション
    		* 		$ return:isRequest - 許可されている場合は true、無い場合は false　*/
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isCheckPermission(final int permission){

		// Starts as true, so the pre-6.0 path returns true. An ID missing from the map returns
		// false, and otherwise the result is the current grant state.
		boolean result = true;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			NpLog.i("Unity", "### NpPermissionManager.isCheckPermission() - Android6.0 未満なので権限チェックは処理抜け");
		}
		else if(!mRequestPermissions.containsKey(permission)){
			NpLog.w("Unity", "### NpPermissionManager.isCheckPermission() - mRequestPermissions に 該当する funcType が存在しません (permission="+ permission +")");
			result = false;
		}
		else {
			final String permissionSt = mRequestPermissions.get(permission);
			if(UnityPlayer.currentActivity.checkSelfPermission(permissionSt) != PackageManager.PERMISSION_GRANTED){
				result = false;
			}
		}

		return result;
	}


	/* 		Android6.0以上のパーミッションの現在のステータスを調べる
    * 			ただし、この関数は許可ダイアログを表示しない
			* 許可ダイアログを表示したい場合は requestPermissions() を使う
    		 * 		$ param:permission - パーミッション */
	@TargetApi(Build.VERSION_CODES.M)
	public void isCheckPermissionState(final int permission) {
    	
		final String permissionSt = mRequestPermissions.get(permission);
		NpLog.d(TAG, "permission = " + permissionSt);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			NpLog.i("Unity", "### Android6.0 未満なので権限チェックは処理抜け");
			unitySendMessage(permission, PERMISSION_OK, CHECK_CALLBACK_METHOD_NAME);
		}

		else if (UnityPlayer.currentActivity.checkSelfPermission(permissionSt) == PackageManager.PERMISSION_GRANTED){
			// 許可されている場合はそのまま通知する
			unitySendMessage(permission, PERMISSION_OK, CHECK_CALLBACK_METHOD_NAME);	
		}
		else{
			// If the permission is not granted and a rationale should be shown, this reports
			// PERMISSION_NG (0); otherwise it reports PERMISSION_DO_NOT_ASK (2). Android also
			// returns false for a permission never requested, so that case reports 2 as well.
			if(UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissionSt)){
				unitySendMessage(permission, PERMISSION_NG, CHECK_CALLBACK_METHOD_NAME);
			}
			else{
				unitySendMessage(permission, PERMISSION_DO_NOT_ASK, CHECK_CALLBACK_METHOD_NAME);
			}
		}
	}
	
	/* 		PermissionManagerのUnitySendMessageを行うための関数
    		* 		$ param:permission - パーミッション
    		* 		$ param:permissionState - ステータス */
	public static void unitySendMessage(int permission, int permissionState, String callbackMethodName){

		// For example, a granted camera permission is sent as a JSON object with permission 5 and
		// permissionState 1.
		final Map<String, Object> resultParamMap = new HashMap<String, Object>();
		resultParamMap.put("permission"     , permission);
		resultParamMap.put("permissionState", permissionState);

		final String json = JSON.encode(resultParamMap);
		NpLog.d(TAG, "json = " + json);

		UnityPlayer.UnitySendMessage(CALLBACK_OBJ_NAME, callbackMethodName, json); // NpPermissionSingleton の指定したコールバックを呼び出す

	}
}
