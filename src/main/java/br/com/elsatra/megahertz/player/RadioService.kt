/*
 * Plays internet radio streams through an ExoPlayer bound to a media session, and keeps the
 * session metadata, a media notification and the service's foreground status in step with
 * playback. ICY metadata read from the stream sets the stream title. While playing, that title can
 * start an album lookup whose image Glide loads into artworkTarget, and each of these paths ends
 * in updateArtwork, which rebuilds the session metadata. Metadata changes reach
 * ControllerCallback. It builds the notification and then either enters the foreground with CPU
 * and Wi-Fi locks and a noisy-audio receiver, or tears all of these down when playback is neither
 * playing nor buffering. Subclasses supply the radio catalog and the intent that starts the
 * service.
 */
package br.com.elsatra.megahertz.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Pair
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle

import br.com.elsatra.megahertz.R
import br.com.elsatra.megahertz.model.Radio
import br.com.elsatra.megahertz.player.icy.IcyDataSource
import br.com.elsatra.megahertz.player.icy.IcyDataSourceFactory
import br.com.elsatra.megahertz.util.isConnected

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.ErrorMessageProvider

import okhttp3.OkHttpClient

/**
 * Implements ArtistImageFetcher.ImageListener, whose callbacks onImagesLoaded and onFailure both
 * end in updateArtwork.
 */
abstract class RadioService : MediaBrowserServiceCompat(), ArtistImageFetcher.ImageListener {
    /** Sessão de mídia do Media Session */
    private lateinit var mediaSession: MediaSessionCompat

    /**
     * Controller on the service's own session. Its playback state and metadata are read
     * throughout, and the ControllerCallback registered on it drives the notification and
     * foreground handling.
     */
    private lateinit var mediaController: MediaControllerCompat

    /** Receptor de broadcast de áudio ruidoso */
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver

    /** Gerenciador de notificação */
    private lateinit var notificationManager: NotificationManagerCompat

    /** Builder das notificações de mídia do serviço */
    private lateinit var notificationBuilder: NotificationBuilder

    /** Conector entre o player e o Media Session */
    private lateinit var mediaSessionConnector: MediaSessionConnector

    /** Navegador da fila de rádios do Media Session */
    private lateinit var queueNavigator: TimelineQueueNavigator

    /** Catálogo de rádios */
    private lateinit var loadRadios: RadioCatalog

    /** Busca de imagens de álbum */
    private lateinit var httpAlbum: HttpAlbum

    /** Gerenciador de configurações persistidas */
    private lateinit var sharedPreferences: SharedPreferences

    /** Gerenciador do modo de energia do dispositivo*/
    private lateinit var powerManager: PowerManager

    /**
     * Both locks are created on demand by acquireLocks and set back to null by releaseLocks, so
     * null means no lock object exists yet.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /** Título atual do stream (metadados ICY) */
    private var streamTitle: String? = null

    /** Flag indicativa do estado do serviço */
    private var isForeground: Boolean = false

    /** Atributos de áudio utilizados na sessão de reprodução */
    private val audioAttributes = AudioAttributes.Builder().a().b().c()

    /**
     * Built on first access, which happens in onCreate when the playback preparer is created, and
     * given the audio attributes above.
     */
    private val exoPlayer: ExoPlayer by lazy {
            j.a(this).apply {
                setAudioAttributes(this@RadioService.audioAttributes)
            }
        }

    /**
     * The ICY factory is built when the service object is constructed, before onCreate. Its
     * listener reads mediaController, loadRadios and httpAlbum only when metadata arrives from a
     * stream, and streams are read through the player that onCreate wires up.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder().build()
    private val icyDataSourceFactory = IcyDataSourceFactory.Builder(okHttpClient)
        .setUserAgent("megahertz")
        .setIcyMetadataListener(object : IcyDataSource.IcyMetadataListener {
            // Runs for each ICY metadata block and stores its title even when not playing. Only
            // while playing does it act: with album search enabled and a non-blank title it starts
            // a lookup whose result reaches updateArtwork later; otherwise it refreshes metadata
            // at once with the radio's own artwork.
            override fun onIcyMetadata(icyMetadata: IcyDataSource.IcyMetadata) {
                streamTitle = icyMetadata.streamTitle

                if (mediaController.playbackState.a() == PlaybackStateCompat.STATE_PLAYING) {
                    if (loadRadios.isAlbumSearchEnabled() && !streamTitle.isNullOrBlank()) {
                        httpAlbum.fetchAlbum(streamTitle)
                    } else {
                        updateArtwork(null)
                    }
                }
            }
        }).build()

    /**
     * Order matters: the session and its token must exist before the controller, noisy receiver,
     * navigator and connector that take them. The catalog must exist before the notification
     * builder and playback preparer that read it.
     */
    override fun onCreate() {
        super.onCreate()

        val packageManager = packageManager
        val packageIntent = packageManager?.getLaunchIntentForPackage(packageName)
        // Tapping the session activity, which the notification uses as its content intent, opens
        // the app's launch intent.
        val activityIntent = PendingIntent.getActivity(this, 0, packageIntent, 0)

        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            this.a(activityIntent)
            this.a(true)
        }

        // Publishing the token lets browser clients connect to this session.
        sessionToken = mediaSession.sessionToken

        mediaController = MediaControllerCompat(this, mediaSession).apply {
            registerCallback(ControllerCallback())
        }

        loadRadios = createRadioCatalog()

        httpAlbum = HttpAlbum(this)
        // The "radio_default" key is read each time the play lambda below runs, not cached here.
        sharedPreferences = getSharedPreferences("megahertz", Context.MODE_PRIVATE)

        notificationBuilder = NotificationBuilder(this, loadRadios.notificationIcon())
        notificationManager = NotificationManagerCompat.from(this)

        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)

        // Wraps the ICY factory so stream reads go through it and deliver metadata to the listener
        // above.
        val dataSourceFactory = DefaultDataSourceFactory(this, icyDataSourceFactory)
        val playbackPreparer = RadioPlaybackPreparer(loadRadios, exoPlayer, dataSourceFactory)

        // The first lambda reads the preferred radio id, falls back to the catalog's default id
        // when the key is absent, and passes it through the controller. The second lambda cancels
        // artwork loading, clears the title, unregisters the receiver, releases locks, stops the
        // service and leaves the foreground, removing the notification.
        val playbackController = RadioPlaybackController(
            {
                val defaultRadioId = sharedPreferences.getString(
                    "radio_default",
                    loadRadios.defaultRadioId()
                )
                mediaController.a().a(defaultRadioId)
            },
            {
                // Cancela o carregamento de imagens remotas
                Glide.with(applicationContext).clear(artworkTarget)
                // Limpa o título do stream
                streamTitle = null
                becomingNoisyReceiver.unregister()
                releaseLocks()
                // Encerra o ciclo de vida do serviço
                stopSelf()
                stopForegroundService()
            })

        // Builds each queue entry's description from the catalog. The object stored in the
        // timeline window is cast to Radio, so every item the preparer puts in the player must
        // carry a Radio or this cast throws. One Window instance is reused across calls.
        queueNavigator = object : TimelineQueueNavigator(mediaSession) {

            private val timelineItem = Timeline.Window()

            // Descrição de mídia da rádio na posição indicada da linha do tempo
            override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                val radio = player.currentTimeline.a(windowIndex, timelineItem, true).a as Radio
                val mediaDescription = loadRadios.createMediaMetadataCompat(radio)
                return mediaDescription
            }

        }

        // The ForwardingPlayer sends play, pause and stop to playbackController instead of
        // straight to ExoPlayer, while every other call passes through unchanged.
        mediaSessionConnector = MediaSessionConnector(mediaSession).apply {
            setPlayer(object : ForwardingPlayer(exoPlayer) {
                override fun play() = playbackController.onPlay(exoPlayer)
                override fun pause() = playbackController.onPause(exoPlayer)
                override fun stop() = playbackController.onStop(exoPlayer)
            })
            setPlaybackPreparer(playbackPreparer)
            // Enabled actions are computed once here, so they do not follow later changes in the
            // player.
            setEnabledPlaybackActions(playbackController.getSupportedPlaybackActions(exoPlayer))
            // Keeping the media items on stop leaves the queue and current radio in place, so the
            // session can resume without preparing again.
            setClearMediaItemsOnStop(false)
            setQueueNavigator(queueNavigator)
        }
        // Error code 100 with the no-connection message when the device is offline, and code 101
        // with the generic message otherwise, whatever the exception says.
        mediaSessionConnector.setErrorMessageProvider(object : ErrorMessageProvider<PlaybackException> {
            override fun getErrorMessage(throwable: PlaybackException): Pair<Int, String> {
                if (!isConnected(applicationContext)) {
                    return Pair(100, getString(R.string.radio_service_sem_conexao))
                } else {
                    return Pair(101, getString(R.string.radio_service_erro))
                }
            }
        })
    }

    /**
     * parentId is not consulted: every parent, including the root, receives the catalog's full
     * list of children.
     */
    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        result.b()
        loadRadios.loadChildren(result)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot {
        // Every caller gets the same "RADIOS" root with no extras, whatever its package or uid.
        return MediaBrowserServiceCompat.BrowserRoot("RADIOS", null)
    }

    /**
     * Swiping the task away repeats the stop lambda's teardown after the player call, but calls
     * stopForeground(true) directly so the notification is removed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        exoPlayer.c()
        // Cancela o carregamento de imagens remotas
        Glide.with(applicationContext).clear(artworkTarget)
        // Limpa o título do stream
        streamTitle = null

        becomingNoisyReceiver.unregister()
        releaseLocks()
        // Encerra serviço
        stopSelf()
        stopForeground(true)
    }

    /**
     * Locks are released before the session and player so nothing keeps the CPU or Wi-Fi awake
     * after the service is gone.
     */
    override fun onDestroy() {
        releaseLocks()
        mediaSession.a(false)
        mediaSession.a()
        exoPlayer.release()
    }

    /**
     * Envia imagem para a Sessão de Mídia e atualiza informações da
     * notificação.
     *
     * @param bitmap imagem da rádio, ou null para usar a imagem padrão
     */
    private fun updateArtwork(bitmap: Bitmap?) {
        if (exoPlayer.currentTimeline.a())
            return

        val metadataBuilder = MediaMetadataCompat.Builder()
        val radio = loadRadios.radiosList[exoPlayer.q()]

        // Defaults: title is the radio title, and subtitle and artist are the radio subtitle; the
        // state checks below overwrite them. Example for radio "Radio X", subtitle "Rock", stream
        // title "Song": playing gives title "Song" with subtitle and artist "Radio X"; playing
        // with no stream title gives title "Rock"; buffering gives the buffering text over "Radio
        // X"; paused keeps "Radio X" over "Rock".
        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, radio.id)
        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_TITLE, radio.title)
        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, radio.subtitle)
        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ARTIST, radio.subtitle)

        if (mediaController.playbackState.a() == PlaybackStateCompat.STATE_BUFFERING) {
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.radio_buffering))
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, radio.title)
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ARTIST, radio.title)
        } else if (mediaController.playbackState.a() == PlaybackStateCompat.STATE_PLAYING) {
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_TITLE, radio.subtitle)
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, radio.title)
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ARTIST, radio.title)

            // Copied to a local because the field is mutable and changed by the ICY listener, so
            // Kotlin cannot smart-cast the field itself.
            val title = streamTitle

            if (title != null) {
                metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            }
        }

        // With no bitmap, the radio's own artwork and its URI are used. A fetched bitmap is set
        // without any URI.
        if (bitmap == null) {
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, radio.artwork)
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, radio.artworkUri.toString())
        } else {
            metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
        }

        mediaSession.setMetadata(metadataBuilder.a())
    }

    /** Alvo utilzado pela biblioteca Glide na recuperação de imagens */
    private val artworkTarget = object : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            updateArtwork(resource)
        }

        override fun onLoadCleared(placeholder: Drawable?) {
            updateArtwork(null)
        }
    }

    override fun onImagesLoaded(images: MutableList<String>) {
        // Takes the last URL in the list; the list is expected to be non-empty.
        val artwork = images[images.size - 1]

        // Ignora a imagem padrão do Last.fm
        if (!artwork.isNullOrEmpty()
            && !artwork.contains("http://userserve-ak.last.fm/serve/_/")) {
            Glide.with(applicationContext)
                .d()
                .load(artwork)
                .into(artworkTarget)
        } else {
            updateArtwork(null)
        }
    }

    override fun onFailure() {
        updateArtwork(null)
    }

    /**
     * Releases only locks that are held, then drops both references so the next acquireLocks
     * creates fresh ones. Calling it with no locks does nothing.
     */
    private fun releaseLocks() {
        /* Libera os bloqueios de CPU e Wi-Fi */
        wakeLock?.let {
            if (it.isHeld()) it.release()
        }
        wifiLock?.let {
            if (it.isHeld()) it.release()
        }
        /* Descarta as referências aos bloqueios */
        wakeLock = null
        wifiLock = null
    }

    /**
     * Aquisita bloqueios de CPU e Wireless.
     */
    private fun acquireLocks() {
        // Calling it again does no harm: each lock is created once and acquired only when not
        // already held. The wake lock has no timeout, so it stays held until releaseLocks.
        if (wakeLock == null)
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceRadio:WifiLock")
        wakeLock?.apply {
            if (!isHeld)
                acquire()
        }

        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ServiceRadio:WifiLock")
            wifiLock?.apply {
                // Not reference-counted, so a single release frees it no matter how often acquire
                // ran.
                setReferenceCounted(false)
            }
        }

        wifiLock?.apply {
            if (!isHeld)
                acquire()
        }

    }

    private fun stopForegroundService() {
        stopForeground(true)
    }

    /**
     * Used once per foreground entry to start the service explicitly.
     */
    protected abstract fun createServiceIntent(): Intent

    /**
     * Called once, in onCreate; the returned catalog is used for browsing, preparing, queue
     * descriptions and metadata.
     */
    protected abstract fun createRadioCatalog(): RadioCatalog

    inner class ControllerCallback : MediaControllerCompat.Callback() {
       override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
           // Nothing happens unless the new metadata has a media id and the controller reports a
           // playback state.
           val radioMediaId = metadata?.c(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

           if (metadata != null && radioMediaId != null) {
               val playbackState = mediaController.playbackState

               if (playbackState != null) {
                   val state = playbackState.a()
                   // The notification is null when the session has no metadata or the state is
                   // STATE_NONE. On API 26 and above the channel is created only if it does not
                   // exist yet.
                   val notification: Notification? =
                       if (mediaController.metadata == null || state == PlaybackStateCompat.STATE_NONE) {
                           null
                       } else {
                           val token = mediaSession.sessionToken

                           // Cria o canal de notificação, se ainda não existir
                           if (Build.VERSION.SDK_INT >= 26
                               && notificationBuilder.platformNotificationManager
                                   .getNotificationChannel("br.com.elsatra.megahertz.RADIO_PLAYER") == null) {
                               val channel = NotificationChannel(
                                   "br.com.elsatra.megahertz.RADIO_PLAYER",
                                   notificationBuilder.context.getString(R.string.radio_notificacao_nome_canal),
                                   NotificationManager.IMPORTANCE_LOW
                               )
                               channel.description =
                                   notificationBuilder.context.getString(R.string.radio_notificacao_descricao_canal)
                               notificationBuilder.platformNotificationManager.createNotificationChannel(channel)
                           }

                           // A second controller, built from the token in the builder's context,
                           // supplies the metadata and state shown in the notification.
                           val controller = MediaControllerCompat(notificationBuilder.context, token)
                           val description = controller.metadata.a()
                           val controllerState = controller.playbackState
                           val builder = NotificationCompat.Builder(
                               notificationBuilder.context,
                               "br.com.elsatra.megahertz.RADIO_PLAYER"
                           )
                           var primaryText = description.b()
                           var secondaryText = description.a()

                           // Playing or buffering shows a pause action and keeps the default text
                           // order. Otherwise, if play is allowed, or play-pause is allowed while
                           // paused, it shows a play action and swaps the two texts. In
                           // STATE_ERROR the secondary text comes from the playback state.
                           if (controllerState.a() == PlaybackStateCompat.STATE_BUFFERING
                               || controllerState.a() == PlaybackStateCompat.STATE_PLAYING) {
                               builder.a(notificationBuilder.pauseAction)
                           } else if ((controllerState.b() and PlaybackStateCompat.ACTION_PLAY) != 0L
                               || ((controllerState.b() and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L
                                       && controllerState.a() == PlaybackStateCompat.STATE_PAUSED)) {
                               builder.a(notificationBuilder.playAction)
                               primaryText = description.a()
                               secondaryText =
                                   if (controllerState.a() == PlaybackStateCompat.STATE_ERROR) controllerState.c()
                                   else description.b()
                           }

                           // Compact view index 0 refers to the single play or pause action added
                           // above.
                           val mediaStyle = MediaStyle()
                               .a(notificationBuilder.stopIntent)
                               .setMediaSession(token)
                               .setShowActionsInCompactView(0)
                               .c()

                           builder.setContentIntent(controller.sessionActivity)
                               .b(secondaryText)
                               .a(primaryText)
                               .b(notificationBuilder.stopIntent)
                               .a(description.c())
                               .a()
                               .a(notificationBuilder.notificationIcon)
                               .a(mediaStyle)
                               .c()
                               .build()
                       }

                    // Any state other than playing or buffering tears playback support down and
                    // returns before the start path below. Only a foreground service changes
                    // notification state: it leaves the foreground and keeps the notification,
                    // stops itself only on STATE_NONE, then reposts the notification or removes it
                    // when none was built.
                    if (state != PlaybackStateCompat.STATE_PLAYING
                        && state != PlaybackStateCompat.STATE_BUFFERING) {

                        // Cancela o carregamento de imagens
                        Glide.with(applicationContext).clear(artworkTarget)

                        // Limpa o título do stream
                        streamTitle = null

                        // Desregistra o receptor de áudio ruidoso
                        becomingNoisyReceiver.unregister()

                        // Libera bloqueios
                        releaseLocks()

                        // Sai do primeiro plano mantendo a notificação
                        if (isForeground) {
                            stopForeground(false)
                            isForeground = false

                            // Encerra o serviço
                            if (state == PlaybackStateCompat.STATE_NONE) {
                                stopSelf()
                            }

                            if (notification != null) {
                                notificationManager.a(notification)
                            } else {
                                stopForegroundService()
                            }
                        }

                        return
                    }

                    // Adquire bloqueios
                    acquireLocks()

                    // Registra o receptor de áudio ruidoso
                    if (!becomingNoisyReceiver.registered) {
                        // The flag is set in finally, so it becomes true even when registration
                        // throws IllegalArgumentException, which is caught and ignored.
                        try {
                            becomingNoisyReceiver.context.registerReceiver(
                                becomingNoisyReceiver,
                                becomingNoisyReceiver.noisyIntentFilter
                            )
                        } catch (e: IllegalArgumentException) {
                        } finally {
                            becomingNoisyReceiver.registered = true
                        }
                    }

                    // Inicia o serviço
                    if (!isForeground) {
                        // Only the first transition starts the service and enters the foreground.
                        // While already in the foreground, later metadata changes only repost the
                        // notification.
                        ContextCompat.startForegroundService(applicationContext, createServiceIntent())
                        // Id da notificação do serviço em primeiro plano
                        startForeground(45881, notification)
                        isForeground = true
                    } else if (notification != null) {
                        notificationManager.a(notification)
                    }
               }
           }
       }

       /**
        * Buffering and playing refresh artwork, and playing may start an album lookup for the
        * current title. Any other state cancels image loading, clears the title and resets
        * metadata to the radio's defaults.
        */
       override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            if (state != null) {
                when(state.a()) {
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        updateArtwork(null)
                    }
                    PlaybackStateCompat.STATE_PLAYING -> {
                        if (loadRadios.isAlbumSearchEnabled() && !streamTitle.isNullOrBlank()) {
                            httpAlbum.fetchAlbum(streamTitle)
                        } else {
                            updateArtwork(null)
                        }
                    }
                    else -> {
                        // Cancela o carregamento de imagens remotas
                        Glide.with(applicationContext).clear(artworkTarget)
                        // Limpa o título do stream
                        streamTitle = null
                        updateArtwork(null)
                    }
                }
            }
       }
    }
}
