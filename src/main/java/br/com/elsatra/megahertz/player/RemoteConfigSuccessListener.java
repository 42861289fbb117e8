/*
 * Runs when a Remote Config fetch started by RadioCatalog succeeds: it activates the fetched
 * values and overwrites each radio's stream URL with the config string keyed by that radio's media
 * id. Radios are changed in place, so anything holding the same Radio objects sees the new URLs.
 */
package br.com.elsatra.megahertz.player;

import br.com.elsatra.megahertz.model.Radio;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

final class RemoteConfigSuccessListener<TResult> implements OnSuccessListener {
    final RadioCatalog radioCatalog;
    final FirebaseRemoteConfig config;
    final Map defaultsRemoteConfig;

    // Refreshes each radio's stream URL from the fetched remote config
    public final void onSuccess(Object obj) {
        // Activation must come before the reads below, or getString would still return the
        // previously active values.
        this.config.activateFetched();
        Iterator iterator = ((Map)this.radioCatalog.getRadioMap()).entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry element = (Map.Entry)iterator.next();
            Radio radio = (Radio)element.getValue();
            // The media id doubles as the config key; a key with no fetched value resolves to the
            // config default, including the defaults set in RadioCatalog's constructor.
            String streamUrl = this.config.getString(radio.mediaId);
            Intrinsics.checkExpressionValueIsNotNull(streamUrl, "getString(radio.mediaId)");
            Intrinsics.checkParameterIsNotNull(streamUrl, "<set-?>");
            radio.streaming = streamUrl;
        }
    }

    RemoteConfigSuccessListener(FirebaseRemoteConfig config, RadioCatalog radioCatalog, Map defaultsRemoteConfig) {
        this.config = config;
        this.radioCatalog = radioCatalog;
        this.defaultsRemoteConfig = defaultsRemoteConfig;
    }
}
