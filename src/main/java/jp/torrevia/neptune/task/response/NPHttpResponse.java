package jp.torrevia.neptune.task.response;

/**
 * 非同期タスクのレスポンス
 */
public class NPHttpResponse {
}
