package jp.torrevia.neptune.task;

import android.os.AsyncTask;

import jp.torrevia.neptune.task.response.NPHttpResponse;

/**
 * 非同期タスクのベースクラス
 *
 */
public abstract class NPTaskBase extends AsyncTask<Void, Void, NPHttpResponse> {
	
	/**
	 * レスポンスを返すインターフェース
	 *
	 */
	public interface NPResponseInterface {

		/**
		 * リクエスト成功時にコールされる
		 * @param response レスポンス
		 */
		public void successResponse(NPHttpResponse response);
		
		/**
		 * リクエスト失敗時にコールされる
		 * @param response レスポンス(エラー)
		 */
		public void errorResponse(NPHttpResponse response);
		
	}
}
