// The names under which RadioService.kt calls its own classes and the libraries' members, each mapped to the
// real one, so that RadioService.kt keeps its lines.
package br.com.elsatra.megahertz.player

import android.app.PendingIntent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import br.com.elsatra.megahertz.model.Radio
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes

/**
 * Builds a player with the library's default components for the given context; callers own it and
 * must release it.
 */
internal object j {
    fun a(context: android.content.Context): ExoPlayer = ExoPlayer.Builder(context).build()
}

/**
 * Each alias is the same class as its target, so constructors and members come from the target:
 * HttpAlbum(listener) builds an ArtistImageFetcher.
 */
internal typealias HttpAlbum = ArtistImageFetcher
internal typealias BecomingNoisyReceiver = NoisyReceiver
internal typealias NotificationBuilder = PlayerNotificationActions
internal typealias RadioPlaybackPreparer = RadioMediaSessionCallback
internal typealias RadioPlaybackController = PlaybackListener

/**
 * These read-only views over Radio's fields compute nothing and hold no state of their own, so
 * each read returns the field's current value.
 */
internal val Radio.id: String get() = mediaId
internal val Radio.title: String get() = name
internal val Radio.subtitle: String get() = staff
internal val Radio.artwork: Bitmap get() = icon
internal val Radio.artworkUri: Uri get() = iconUri

internal fun RadioCatalog.isAlbumSearchEnabled() = isLastFmEnabled()
internal fun RadioCatalog.notificationIcon() = getNotificationIcon()
internal fun RadioCatalog.defaultRadioId(): String = defaultMediaId
/**
 * The receiver only selects the name; the description comes from RadioCatalog's static
 * toMediaDescription for the given radio.
 */
internal fun RadioCatalog.createMediaMetadataCompat(radio: Radio): MediaDescriptionCompat = RadioCatalog.toMediaDescription(radio)
internal val RadioCatalog.radiosList: List<Radio> get() = radioList
internal val PlayerNotificationActions.platformNotificationManager get() = notificationManager
internal val PlayerNotificationActions.stopIntent get() = stopAction
/**
 * Returns notificationId under the name notificationIcon.
 */
internal val PlayerNotificationActions.notificationIcon get() = notificationId
internal val NoisyReceiver.noisyIntentFilter: IntentFilter get() = intentFilter
/**
 * Results arrive later through the fetcher's ImageListener, not as a return value.
 */
internal fun ArtistImageFetcher.fetchAlbum(title: String?) = fetchImages(title)

/**
 * Chained as a(), b(), c(), these give media-usage music attributes for the player.
 */
internal fun AudioAttributes.Builder.a() = setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
internal fun AudioAttributes.Builder.b() = setUsage(C.USAGE_MEDIA)
internal fun AudioAttributes.Builder.c() = build()
/**
 * Passing false tells the player not to manage audio focus itself, so focus requests and losses
 * must be handled elsewhere.
 */
internal fun ExoPlayer.setAudioAttributes(audioAttributes: AudioAttributes) = setAudioAttributes(audioAttributes, false)
internal fun ExoPlayer.c() = stop()
/**
 * Index of the current window, which together with the Timeline and the window tag leads back to
 * the playing Radio.
 */
internal fun ExoPlayer.q() = currentMediaItemIndex
internal fun Timeline.a() = isEmpty
/**
 * Fills the caller's Window for the index and returns that same object, so one Window can be
 * reused across lookups.
 */
internal fun Timeline.a(windowIndex: Int, window: Timeline.Window, setTag: Boolean): Timeline.Window = getWindow(windowIndex, window)
/**
 * The tag of the window's media item; for sources built by buildMediaSource this is the Radio.
 */
internal val Timeline.Window.a: Any? get() = tag
internal fun PlaybackStateCompat.a() = state
/**
 * A bitmask of PlaybackStateCompat ACTION_ flags, not a single value.
 */
internal fun PlaybackStateCompat.b() = actions
internal fun PlaybackStateCompat.c(): CharSequence? = errorMessage
internal fun MediaSessionCompat.a(activityIntent: PendingIntent) = setSessionActivity(activityIntent)
/**
 * The session's active flag is a Kotlin property, so it is exposed here as a call.
 */
internal fun MediaSessionCompat.a(active: Boolean) { isActive = active }
internal fun MediaSessionCompat.a() = release()
internal fun MediaControllerCompat.a(): MediaControllerCompat.TransportControls = transportControls
/**
 * Extras are always null; only the media id reaches the session callback.
 */
internal fun MediaControllerCompat.TransportControls.a(mediaId: String?) = playFromMediaId(mediaId, null)
/**
 * After detach the browser waits until sendResult is called on this Result, so children can be
 * delivered asynchronously.
 */
internal fun <T> MediaBrowserServiceCompat.Result<T>.b() = detach()
/**
 * Both overloads return the builder, so puts can be chained before a() builds.
 */
internal fun MediaMetadataCompat.Builder.a(key: String, value: String?): MediaMetadataCompat.Builder = putString(key, value)
internal fun MediaMetadataCompat.Builder.a(key: String, value: Bitmap?): MediaMetadataCompat.Builder = putBitmap(key, value)
internal fun MediaMetadataCompat.Builder.a(): MediaMetadataCompat = build()
internal fun MediaMetadataCompat.c(key: String): String? = getString(key)
internal fun MediaMetadataCompat.a(): MediaDescriptionCompat = description
internal fun MediaDescriptionCompat.a(): CharSequence? = title
internal fun MediaDescriptionCompat.b(): CharSequence? = subtitle
internal fun MediaDescriptionCompat.c(): Bitmap? = iconBitmap
internal fun NotificationCompat.Builder.a(action: NotificationCompat.Action): NotificationCompat.Builder = addAction(action)
internal fun NotificationCompat.Builder.a(title: CharSequence?): NotificationCompat.Builder = setContentTitle(title)
internal fun NotificationCompat.Builder.b(text: CharSequence?): NotificationCompat.Builder = setContentText(text)
internal fun NotificationCompat.Builder.b(intent: PendingIntent?): NotificationCompat.Builder = setDeleteIntent(intent)
internal fun NotificationCompat.Builder.a(icon: Bitmap?): NotificationCompat.Builder = setLargeIcon(icon)
/**
 * Only the first posting sounds or vibrates; later updates with new titles arrive silently.
 */
internal fun NotificationCompat.Builder.a(): NotificationCompat.Builder = setOnlyAlertOnce(true)
internal fun NotificationCompat.Builder.a(icon: Int): NotificationCompat.Builder = setSmallIcon(icon)
internal fun NotificationCompat.Builder.a(style: NotificationCompat.Style): NotificationCompat.Builder = setStyle(style)
/**
 * Public visibility shows the full notification content on the lock screen.
 */
internal fun NotificationCompat.Builder.c(): NotificationCompat.Builder = setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
internal fun MediaStyle.a(intent: PendingIntent): MediaStyle = setCancelButtonIntent(intent)
/**
 * The cancel button fires the intent set through a(intent) on the style.
 */
internal fun MediaStyle.c(): MediaStyle = setShowCancelButton(true)
/**
 * The fixed id makes every call replace the notification posted before it instead of adding
 * another.
 */
internal fun NotificationManagerCompat.a(notification: android.app.Notification) = notify(45881, notification)
/**
 * Makes the Glide request decode the image as a Bitmap.
 */
internal fun com.bumptech.glide.RequestManager.d() = asBitmap()
