package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Cordova 3's Config: it reads the plugins from res/xml/config.xml, each a feature
 * whose "android-package" param names the plugin class of a service.
 */
public class Config {
    private static final Map<String, String> plugins = new HashMap<String, String>();

    /**
     * Only each feature's android-package param is read, while Cordova 3's Config also reads the
     * whitelist, the preferences and the start page.
     */
    public static void init(Activity activity) {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        if (id == 0) {
            Log.e("Config", "res/xml/config.xml is missing");
            return;
        }
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            String feature = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("feature".equals(xml.getName())) {
                    feature = xml.getAttributeValue(null, "name");
                } else if ("param".equals(xml.getName()) && feature != null
                        && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    synchronized (plugins) {
                        plugins.put(feature, xml.getAttributeValue(null, "value"));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Config", "cannot read config.xml", e);
        } finally {
            xml.close();
        }
    }

    /** The plugin class named for a service, or null. */
    static String getPluginClass(String service) {
        synchronized (plugins) {
            return plugins.get(service);
        }
    }
}
