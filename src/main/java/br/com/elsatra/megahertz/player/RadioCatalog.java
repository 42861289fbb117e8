/*
 * Base for the station list the player offers: subclasses supply the radios as an ordered map and
 * a list, plus a default media id. This class picks radios, remembers the last chosen one in the
 * "megahertz" preferences, answers media browser queries and finds positions. The constructor also
 * sets up Firebase Remote Config with the given defaults, applies values fetched earlier and
 * starts a new fetch whose success listener rewrites each radio's stream URL. Positions from
 * indexOf only make sense if getRadioList orders radios as getRadioMap does, because callers seek
 * in a source built from the list.
 */
package br.com.elsatra.megahertz.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import br.com.elsatra.megahertz.R;
import br.com.elsatra.megahertz.model.Radio;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class RadioCatalog {
    private final SharedPreferences prefs;
    public final FirebaseRemoteConfig remoteConfig;
    public abstract ArrayList<Radio> getRadioList();

    public abstract boolean isLastFmEnabled();

    public abstract String getDefaultMediaId();

    /**
     * The iteration order of this map sets the order of browse results, findMediaId matches and
     * indexOf positions; RemoteConfigSuccessListener also walks it.
     */
    protected abstract androidx.collection.ArrayMap<String, Radio> getRadioMap();

    private final int notificationIcon;

    public RadioCatalog(Context context, Map<String, String> defaultsRemoteConfig) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(defaultsRemoteConfig, "defaultsRemoteConfig");

        SharedPreferences sharedPreferences = context.getSharedPreferences("megahertz", Context.MODE_PRIVATE);
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "context.getSharedPrefere\u2026z\", Context.MODE_PRIVATE)");
        prefs = sharedPreferences;
        notificationIcon = R.drawable.ic_notification;
        FirebaseRemoteConfig firebaseRemoteConfig = remoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaults((Map) defaultsRemoteConfig);
        // Values from an earlier fetch become active first; the new fetch completes
        // asynchronously, and only its success path updates the radios.
        firebaseRemoteConfig.activateFetched();
        firebaseRemoteConfig.fetch().addOnSuccessListener(new RemoteConfigSuccessListener(firebaseRemoteConfig, this, defaultsRemoteConfig));
    }

    public int getNotificationIcon() {
        return this.notificationIcon;
    }

    /**
     * Passes null, which takes the read-only branch of getRadio, so asking for the default never
     * changes the stored choice.
     */
    public static Radio getDefaultRadio(RadioCatalog radioCatalog) {
        String mediaId = null;
        return radioCatalog.getRadio((String) mediaId);
    }

    // Returns the stored default radio for a null id, otherwise stores the id as the new default.
    // Falls back to the first radio when the id is unknown.
    public final Radio getRadio(String mediaId) {
        if (mediaId == null) {
            String def = prefs.getString("radio_default", getDefaultMediaId());
            if (def == null) {
                def = getDefaultMediaId();
            }

            Radio radio = (Radio)getRadioMap().get(def);
            // A stored id that names no radio falls back to the first map value;
            // CollectionsKt.first throws NoSuchElementException if the map is empty.
            if (radio == null) {
                Collection<Radio> radios = getRadioMap().values();
                Intrinsics.checkExpressionValueIsNotNull(radios, "radioArrayMap.values");
                Object first = CollectionsKt.first((Iterable) radios);
                Intrinsics.checkExpressionValueIsNotNull(first, "radioArrayMap.values.first()");
                radio = (Radio) first;
            }

            return radio;
        } else {
            // The id is saved before it is checked, so an unknown id still becomes the stored
            // default even though the first radio is returned; apply writes asynchronously.
            prefs.edit().putString("radio_default", mediaId).apply();
            Radio radio = (Radio)getRadioMap().get(mediaId);
            if (radio == null) {
                Collection<Radio> radios = getRadioMap().values();
                Intrinsics.checkExpressionValueIsNotNull(radios, "radioArrayMap.values");
                Object first = CollectionsKt.first((Iterable) radios);
                Intrinsics.checkExpressionValueIsNotNull(first, "radioArrayMap.values.first()");
                radio = (Radio) first;
            }

            return radio;
        }
    }

    // First media id whose radio has the given name, or null when none matches
    public final String findMediaId(String title) {
        Map<String, Radio> radios = (Map) getRadioMap();

        LinkedHashMap matching = new LinkedHashMap();
        for (Map.Entry element : radios.entrySet()) {
            // Names are compared exactly, case included; since the Radio constructor forbids null
            // names, a null title matches nothing and the method returns null.
            if (Intrinsics.areEqual((Object) ((Radio)element.getValue()).name, (Object)title)) {
                matching.put(element.getKey(), element.getValue());
            }
        }

        Iterable keys = ((Map) matching).keySet();
        Intrinsics.checkParameterIsNotNull(keys, "receiver$0");
        Object first = null;
        // The key set of a LinkedHashMap is not a List, so the iterator branch runs and returns
        // the first match in map order.
        if (keys instanceof List) {
            List list = (List) keys;
            if (!list.isEmpty()) {
                first = list.get(0);
            }
        } else {
            Iterator iterator = keys.iterator();
            if (iterator.hasNext()) {
                first = iterator.next();
            }
        }
        return (String) first;
    }

    /**
     * Copies the display fields into a MediaDescriptionCompat; the stream URL is not part of it.
     */
    public static MediaDescriptionCompat toMediaDescription(Radio radio) {
        Intrinsics.checkParameterIsNotNull(radio, "radio");
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(radio.mediaId);
        builder.setTitle(radio.name);
        builder.setSubtitle(radio.staff);
        builder.setIconBitmap(radio.icon);
        builder.setIconUri(radio.iconUri);
        return builder.build();
    }

    /**
     * Sends one playable item per radio, in map order, with no filtering or paging.
     */
    public final void loadChildren(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        Intrinsics.checkParameterIsNotNull(result, "result");
        ArrayList mediaItems = new ArrayList();
        Iterator iterator = ((Map)getRadioMap()).entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry element = (Map.Entry)iterator.next();
            Radio radio = (Radio)element.getValue();
            Intrinsics.checkExpressionValueIsNotNull(radio, "radio");
            MediaDescriptionCompat descriptionCompat = toMediaDescription(radio);
            // 2 marks the item as playable
            mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionCompat, 2));
        }

        result.sendResult((List)mediaItems);
    }

    /**
     * Returns the radio's position in map order, or a negative value when the id is absent;
     * callers use that position as the player's window index.
     */
    public final int indexOf(String mediaId) {
        Intrinsics.checkParameterIsNotNull(mediaId, "mediaId");
        return getRadioMap().indexOfKey(mediaId);
    }
}
