package app.harp.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.harp.android.R
import app.harp.designsystem.Icon
import app.harp.harpApplication
import app.harp.root.RootActivity

/**
 * Foreground service that keeps the process alive while a reply is generated with the app in
 * the background, showing a quiet ongoing notification.
 */
class GenerationKeepAliveService : Service() {

  override fun onCreate() {
    super.onCreate()
    // Recreating a channel with an existing id does not add a second one.
    val channelId = CHANNEL_ID
    getSystemService(NotificationManager::class.java)
      .createNotificationChannel(
        NotificationChannel(
          channelId,
          getString(R.string.app_name),
          NotificationManager.IMPORTANCE_LOW,
        ).apply {
          setSound(null, null)
          enableVibration(false)
          enableLights(false)
        },
      )
    val notification = NotificationCompat.Builder(this, channelId)
      .setSmallIcon(Icon.TemporaryChat.drawable)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(getString(R.string.chat_generating_background))
      .setContentIntent(
        PendingIntent.getActivity(
          this,
          0,
          Intent(this, RootActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
          ),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ),
      )
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .build()
    // dataSync type from Android Q on; older versions take no type.
    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      notification,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
      else 0,
    )
  }

  /**
   * If the process is killed, the system does not restart this service.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

  override fun onBind(intent: Intent?): IBinder? = null

  /** The system's time limit for this foreground service has run out. */
  override fun onTimeout(startId: Int, fgsType: Int) {
    // The replies kept alive stop as a person's stop would; stopping the service ends the
    // foreground state that has run out of time.
    harpApplication.engine.backgroundTimeExpired()
    stopSelf()
  }

  override fun onDestroy() {
    // Removes the ongoing notification together with the service.
    @Suppress("DEPRECATION")
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "chat.generation"
    /**
     * startForeground rejects an id of 0.
     */
    private const val NOTIFICATION_ID = 1

    fun start(context: Context) {
      // The service must call startForeground soon after this, which onCreate does.
      ContextCompat.startForegroundService(context, Intent(context, GenerationKeepAliveService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, GenerationKeepAliveService::class.java))
    }
  }
}
