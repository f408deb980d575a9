/*
 * Hands out notification ids from a fixed pool of 1 to 10, kept in one process-wide instance.
 * getId marks the first free id it finds as used and returns it. The class has no way to release a
 * single id: when all ten are taken, getId resets the whole pool and returns 1.
 */
package jp.torrevia.neptune.plugin.gcm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationIdManager {

    // シングルトン
    private static NotificationIdManager instance = getInstance();
    
    /**
     * Each id maps to true while free and to false once handed out.
     */
    private Map<Integer, Boolean> idList = new HashMap<Integer, Boolean>();
    
    private NotificationIdManager() {
      for(int i = 1; i <= 10; i++) {
        idList.put(i, true);
      }
    }
    
    public static synchronized NotificationIdManager getInstance(){
        if(instance == null){
            instance = new NotificationIdManager();
        }
        return instance;
    }
    
    public int getId() {
      // idListから利用されていないIDを取得し
      // そのIDを利用していることにする
      int id = -1;
      
      Iterator<Map.Entry<Integer, Boolean>> it = idList.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<Integer, Boolean> pairs = it.next();
        
        if(pairs.getValue()) {
          id = pairs.getKey();
          idList.put(id, false);
          break;
        }
      }

      // Example: the eleventh call finds no true value, marks all ten free again, claims 1 and
      // returns 1.
      if(id == -1) {
        // 保留中のIDがすべて利用されている場合は
        // これまでの状態を破棄して強制的にIDを作成する

        // 一度すべてのIDを未利用状態にする
        for(int i = 1; i <= 10; i++) {
          idList.put(i, true);
        }
        
        // idを取得後にidを使っているとして保持する
        id = 1;
        idList.put(id, false);
      }

      return id;
    }
}
