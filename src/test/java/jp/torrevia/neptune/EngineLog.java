package jp.torrevia.neptune;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The lines the engine stand-in logged for each UnitySendMessage, in order. */
public class EngineLog {
  public static List<String> sent() {
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      if (item.msg.startsWith("UnitySendMessage ")) {
        lines.add(item.msg.substring("UnitySendMessage ".length()));
      }
    }
    return lines;
  }
}
