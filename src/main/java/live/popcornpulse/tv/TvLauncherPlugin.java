/*
 * Gives the web app a TvLauncher "open" method that takes an http(s) link and sends it to a native
 * TV app when it can. The host is matched against the APPS table to find a package. For Netflix, a
 * search query is first tried as an in-app deep link, then the app's launch intent is tried. If
 * nothing launches, the URL is handed to any activity that can view it. The call resolves with
 * which of these paths worked.
 */
package live.popcornpulse.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TvLauncher")
public class TvLauncherPlugin extends Plugin {

    // Known streaming service -> installed TV app package name.
    // The first entry whose host fragment matches and whose app launches wins.
    private static final String[][] APPS = {
        {"netflix.com", "com.netflix.ninja"},
        {"primevideo.com", "com.amazon.avod"},
        {"amazon.", "com.amazon.avod"},
        {"disneyplus.com", "com.disney.disneyplus"},
        {"hulu.com", "com.hulu.plus"},
        {"hbomax.com", "com.hbo.hbonow"},
        {"max.com", "com.hbo.hbonow"},
        {"paramountplus.com", "com.cbs.ott"},
        {"peacocktv.com", "com.peacock.peacockfiretv"},
        {"tv.apple.com", "com.apple.atve.amazon.appletv"},
        {"starz.com", "com.bydeluxe.d3.android.program.starz"},
        {"bbc.co.uk", "uk.co.bbc.iplayer"},
        {"itv.com", "air.ITVMobilePlayer"},
        {"channel4.com", "uk.co.channel4.4od"},
        {"sky.com", "com.bskyb.skygo"},
        {"nowtv.com", "com.nowtv.nowtv"},
        {"youtube.com", "com.amazon.firetv.youtube"},
    };

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // The prefix check lets both http and https through. A null url is rejected before any
        // intent is built.
        if (url == null || !url.startsWith("http")) {
            call.reject("bad url");
            return;
        }

        Uri data = Uri.parse(url);
        String host = data.getHost();
        // Lowercasing makes the fragment match case-insensitive. A URL with no host becomes "",
        // which matches no entry and goes straight to the browser path.
        host = (host == null) ? "" : host.toLowerCase();

        String how = "browser";

        // 1) A dedicated app is installed and we know its package -> launch it.
        for (String[] entry : APPS) {
            if (host.contains(entry[0])) {
                String pkg = entry[1];
                // Netflix: open the search query as an in-app deep link.
                if (pkg.equals("com.netflix.ninja")) {
                    String q = data.getQueryParameter("q");
                    if (q != null) {
                        try {
                            Uri nf = Uri.parse("nflx://www.netflix.com/search?q=" + Uri.encode(q));
                            Intent ni = new Intent(Intent.ACTION_VIEW, nf).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(ni);
                            how = "app-link";
                            break;
                        } catch (ActivityNotFoundException | SecurityException ignored) {}
                    }
                }
                try {
                    PackageManager pm = getContext().getPackageManager();
                    Intent app = pm.getLeanbackLaunchIntentForPackage(pkg);
                    // The leanback intent is the TV launcher entry; the normal launcher intent
                    // covers apps without one. If both are null, the loop moves on to later
                    // matching entries.
                    if (app == null) app = pm.getLaunchIntentForPackage(pkg);
                    if (app != null) {
                        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(app);
                        how = "app";
                        break;
                    }
                } catch (ActivityNotFoundException | SecurityException ignored) {}
            }
        }

        // 2) Otherwise hand the http(s) URL to whatever can view it.
        if (how.equals("browser")) {
            try {
                Intent web = new Intent(Intent.ACTION_VIEW, data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(web);
            } catch (ActivityNotFoundException e) {
                call.reject("nothing can open this link");
                return;
            }
        }

        // how is "app-link", "app" or "browser".
        JSObject ret = new JSObject();
        ret.put("how", how);
        call.resolve(ret);
    }
}
