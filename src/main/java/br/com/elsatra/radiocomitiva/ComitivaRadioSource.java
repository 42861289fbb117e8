/*
 * Builds the station catalog for the service: one radio under the key "ip_comitiva_su", with the
 * app logo as its icon and a stream URL read from the inherited remoteConfig. The constructor
 * passes the parent a default mapping for that key, decodes the icon, and then fills the radio map
 * in an instance initializer that reads the icon fields. It also sets the notification icon and
 * turns the Last.fm flag on. getRadioList copies the map's values into a new list on each call.
 */
package br.com.elsatra.radiocomitiva;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import br.com.elsatra.megahertz.model.Radio;
import br.com.elsatra.megahertz.player.RadioCatalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class ComitivaRadioSource extends RadioCatalog {

    final Bitmap icon;
    final Uri iconUri;
    private final boolean enabled;
    private final String stationId;
    private final int iconRes;
    private final androidx.collection.ArrayMap<String, Radio> radios;

    @Override
    public final androidx.collection.ArrayMap<String, Radio> getRadioMap() {
        return this.radios;
    }

    public ComitivaRadioSource(Context context) {
        // The parent gets a one-entry mapping for the station key, and the map initializer later
        // reads the stream URL for the same key from remoteConfig.
        super(context, Collections.singletonMap("ip_comitiva_su", "http://203.0.113.1:8007/app"));

        this.icon = BitmapFactory
            .decodeResource(context.getResources(), R.drawable.ic_logo);
        this.iconUri = Uri.parse(
            "android.resource://" + context.getPackageName() +
                "/drawable/2131165340");

        // These overrides take Object keys and values but forward only those that are null or of
        // the map's own types. Any other type gives false, null or the default value instead of a
        // ClassCastException.
        this.radios = new androidx.collection.ArrayMap<String, Radio>() {

            @Override
            public boolean containsKey(Object key) {
                return key == null || key instanceof String ? super.containsKey((String) key) : false;
            }

            @Override
            public boolean containsValue(Object value) {
                return value == null || value instanceof Radio ? super.containsValue((Radio) value) : false;
            }

            @Override
            public final int size() {
                return super.size();
            }

            @Override
            public boolean remove(Object key, Object value) {
                return (key == null || key instanceof String) && (value == null || value instanceof Radio)
                    ? super.remove((String) key, (Radio) value) : false;
            }

            @Override
            public Radio remove(Object key) {
                return key == null || key instanceof String ? super.remove((String) key) : null;
            }

            @Override
            public Set<String> keySet() {
                return super.keySet();
            }

            @Override
            public Set<Map.Entry<String, Radio>> entrySet() {
                return super.entrySet();
            }

            @Override
            public Radio getOrDefault(Object key, Radio defaultValue) {
                return key == null || key instanceof String ? super.getOrDefault((String) key, defaultValue) : defaultValue;
            }

            @Override
            public Radio get(Object key) {
                return key == null || key instanceof String ? super.get((String) key) : null;
            }

            @Override
            public Collection<Radio> values() {
                return super.values();
            }
            {
                // This runs while the constructor is still going, so icon and iconUri must already
                // be assigned above. Assigning them later would give the radio null icons.
                Bitmap radioIcon = ComitivaRadioSource.this.icon;
                Uri radioIconUri = ComitivaRadioSource.this.iconUri;
                String radioUrl = ComitivaRadioSource.this.remoteConfig.getString("ip_comitiva_su");
                Radio radio = new Radio("ip_comitiva_su", "Estação Aurora", "A rádio sertaneja do Brasil!", radioIcon, radioIconUri, radioUrl);
                super.put("ip_comitiva_su", radio);
            }
        };

        this.stationId = "ip_comitiva_su";
        this.iconRes = R.drawable.ic_stat_cowboy;
        this.enabled = true;
    }

    @Override
    public final ArrayList<Radio> getRadioList() {

        // A new list on each call, so callers can change it without touching the map.
        return new ArrayList<>(radios.values());
    }

    @Override
    public final String getDefaultMediaId() {
        return this.stationId;
    }

    @Override
    public final int getNotificationIcon() {
        return this.iconRes;
    }

    @Override
    public final boolean isLastFmEnabled() {
        // Always true, set in the constructor.
        return this.enabled;
    }
}
