// Stand-in for the App Links helper: reads the target_url of the "al_applink_data" bundle
// extra that an App Links launch intent carries.
package applink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkIntentParser {
    public static Uri parseIntent(Intent intent) {
        Bundle data = intent == null ? null : intent.getBundleExtra("al_applink_data");
        String url = data == null ? null : data.getString("target_url");
        return url == null ? null : Uri.parse(url);
    }
}
