/*
 * Builds the media-notification pieces once, from the given context, when an instance is created:
 * the system notification manager, play and pause buttons, and a stop intent. Each intent delivers
 * a media-button key event through MediaButtonReceiver instead of calling the player directly.
 */
package br.com.elsatra.megahertz.player

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import br.com.elsatra.megahertz.R

class PlayerNotificationActions(internal val context: Context, internal val notificationId: Int) {

    internal val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Icon, localized label and an intent carrying ACTION_PLAY.
     */
    internal val playAction = NotificationCompat.Action(
        R.drawable.ic_stat_play_white,
        context.getString(R.string.radio_notificacao_acao_play),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
    )

    internal val pauseAction = NotificationCompat.Action(
        R.drawable.ic_stat_pause_white,
        context.getString(R.string.radio_notificacao_acao_pause),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
    )

    /**
     * Stop is kept as a bare PendingIntent, with no icon or label, unlike play and pause.
     */
    internal val stopAction: PendingIntent =
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)

}
