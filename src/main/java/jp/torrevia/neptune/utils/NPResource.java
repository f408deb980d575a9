/*
 * Looks up the app's Android resources by name through the activity that Unity held when this
 * class was first loaded. getResourceId asks the resource table for an ID. The styleable lookup
 * reads a static int[] field of the package's generated R$styleable class by reflection and
 * returns null when it cannot.
 */
package jp.torrevia.neptune.utils;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

/**
 * Resourceのユーティリティクラス
 *
 */
public class NPResource {
	
	
	//	Activity
	private static Activity currentActivity = UnityPlayer.currentActivity;
	

	/* 		Android Resourceより、当てはまるデータを整数として返す
 			$ param:resourceName - Resourceの名前
 			$ param:resourceKind - Resourceの種別
		 */
	public static int getResourceId(String resourceName, String resourceKind) {

		// getIdentifier returns 0 when no resource of that name and kind exists in the package.
		return currentActivity.getResources().getIdentifier(resourceName,
				resourceKind, currentActivity.getPackageName());
	}

	/**
	 * Androidのリソースにある declare-styleable属性値を取得する.intArray用
	 * @param declareStyleableName declare-styleable属性値名 
	 * @return 取得したintの配列。取得しきれなかった場合はnull
	 */
	public static int[] getStyleableIntArray(final String declareStyleableName) {
		
		return getResourceDeclareStyleableIntArray(currentActivity, declareStyleableName);
	}
	
	/**
	 * Androidのリソースにある declare-styleable属性値を取得する.intArray用
	 * @param context Activityインスタンス
	 * @param declareStyleableName declare-styleable属性値名 
	 * @return 取得したintの配列。取得しきれなかった場合はnull
	 */
	public static final int[] getResourceDeclareStyleableIntArray(final Context context, final String declareStyleableName) {

        int[] result = null;
        try {
            // The class name is built from the context's package name, so an R class in any other
            // package is not found. The resulting exception is caught, and null is returned.
            Class<?> rClass = Class.forName(context.getPackageName() + ".R$styleable");
            Field[] fields = rClass.getFields();
            for (Field f : fields) {
                if (f.getName().equals(declareStyleableName)) {
                    // get(null) reads the static field; if a field with this name is not an int[],
                    // the cast throws inside the try, and the result becomes null.
                    result = (int[]) f.get(null);
                    break;
                }
            }
        } catch(Throwable t){
            t.printStackTrace();
        }
        return result;
	}
}
