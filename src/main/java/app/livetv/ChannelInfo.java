/*
 * Builds a validated live TV channel from one JSON object, and offers a URI check plus a helper
 * that reads a raw resource fully as UTF-8 text.
 */
package app.livetv;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kr.co.bridator.livetv.LiveTvActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelInfo {

  public final String id;
  public final String name;
  public final String playerUrl;
  public final String playerSelector;
  public final String playerFrame;

  public ChannelInfo(JSONObject item) throws JSONException {
    id = item.getString("id");
    name = item.getString("name");
    playerUrl = item.getString("player_url");
    playerSelector = item.getString("player_selector");
    playerFrame = item.optString("player_frame");
    // A blank selector or a non-HTTPS player URL rejects the whole channel with a JSONException
    // naming its id.
    if (playerSelector.trim().isEmpty() || !isSecureUri(Uri.parse(playerUrl))) {
      throw new JSONException("Invalid live TV channel: " + id);
    }
  }

  public static boolean isSecureUri(Uri uri) {
    return "https".equalsIgnoreCase(uri.getScheme())
        && uri.getHost() != null
        && uri.getUserInfo() == null;
  }

  public static String readRawText(LiveTvActivity activity, int id) throws IOException {
    try (InputStream input = activity.getResources().openRawResource(id)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
