/*
 * Handles incoming push messages for a restaurant app and turns them into notifications, in-app
 * events and alert sounds. onMessageReceived first loads the default SharedPreferences into the
 * lateinit fields that the other methods read. It then drops the message unless a "User" entry
 * exists in Hawk and notifications are enabled. New-order and cancel messages go through
 * showNotification, which records a database row, posts an EventBus event, shows a high-importance
 * notification and calls play; play and its timer ticks into runNotification share one media
 * player and the stored "alarmCount". All other messages go through publishNotification, which
 * picks the target screen by sub type and shows an ordinary notification.
 */
package com.norsaria.jo3aan_restaurants.main.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.db.DatabaseHelper
import com.norsaria.jo3aan_restaurants.main.MainActivity
import com.norsaria.jo3aan_restaurants.main.orders.OrdersActivity
import com.orhanobut.hawk.Hawk
import org.greenrobot.eventbus.EventBus
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Overwritten by publishNotification with the stored counter before each ordinary
     * notification; order alerts use entity_id as their id instead.
     */
    internal var notificationID = 1
    /**
     * Channel for new-order and cancel alerts; showNotification creates it with high importance
     * and a custom sound on Android O and later.
     */
    private val channelId = "Jo3aan_res_channel_1"
    private val channelName = "Jo3aan_res_channel"

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Shared player for repeated alert sounds; it is null when no such sound is active, and each
     * new sound releases the previous player first.
     */
    private var mNewOrderMediaPlayer: MediaPlayer? = null
    /**
     * Wall-clock start of the current repeated alert in milliseconds, read by the completion
     * listener in play to bound replays to 10 seconds.
     */
    private var mNewOrderStarted: Long? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Must run before any other method here, because nextNotificationId, play and
        // runNotification all read these lateinit fields and would throw if they were unset.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        editor = sharedPreferences.edit()
        editor.apply()
        // A message is ignored entirely, with no notification and no event, when no non-blank
        // "User" string is stored in Hawk.
        val data = Hawk.get<String>("User")
        if (data.isNullOrBlank() || data.isNullOrEmpty()) return
        // Defaults to true, so notifications show unless this setting has been stored as false.
        val isNotification = Hawk.get<Boolean>("IsNotification", true)
        if (isNotification) {
            // A missing key turns into the text "null" through toString, not a Kotlin null, so
            // later comparisons and toInt see that string.
            val notification = NotificationBody(
                remoteMessage.data["status"].toString(),
                remoteMessage.data["by_user_id"].toString(),
                remoteMessage.data["by_user_name"].toString(),
                remoteMessage.data["by_user_image"].toString(),
                remoteMessage.data["to_user_id"].toString(),
                remoteMessage.data["to_user_name"].toString(),
                remoteMessage.data["to_user_image"].toString(),
                remoteMessage.data["title"].toString(),
                remoteMessage.data["content_title"].toString(),
                remoteMessage.data["body"].toString(),
                remoteMessage.data["icon"].toString(),
                remoteMessage.data["vibrate"].toString(),
                remoteMessage.data["sound"].toString(),
                remoteMessage.data["notId"].toString(),
                remoteMessage.data["notify_type"].toString(),
                remoteMessage.data["sub_type"].toString(),
                remoteMessage.data["entity_id"].toString(),
                remoteMessage.data["entity_type"].toString(),
                remoteMessage.data["badge"].toString(),
                remoteMessage.data["updated_at"].toString()
            )
            // These two sub types get the loud, repeating alert. With showNotification's own
            // event, two events are posted for each such message, and this second one carries the
            // raw status.
            if(notification.sub_type == "NEW_ORDER_CREATED" || notification.sub_type == "ORDER_CANCELED"){
                Hawk.put<String>("refreshOrders", "1")
                showNotification(notification, true)
                EventBus.getDefault().post(MessageEvent(notification.entity_id, notification.status))
            }else
                publishNotification(notification)
        }
    }

    private fun publishNotification(notification: NotificationBody) {
        // The five order sub types open OrdersActivity and post a MessageEvent with entity_id and
        // status; any other sub type opens MainActivity and posts nothing.
        val intent = when (notification.sub_type) {
            "ORDER_UPDATED" -> {
                val ordersIntent = Intent(this, OrdersActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id, notification.status))
                ordersIntent
            }
            "ORDER_CANCELED" -> {
                val ordersIntent = Intent(this, OrdersActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id, notification.status))
                ordersIntent
            }
            "ORDERS_READY_TO_START_TRIP" -> {
                val ordersIntent = Intent(this, OrdersActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id, notification.status))
                ordersIntent
            }
            "ORDER_NOT_DELIVERED" -> {
                val ordersIntent = Intent(this, OrdersActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id, notification.status))
                ordersIntent
            }
            "ORDER_DELIVERED" -> {
                val ordersIntent = Intent(this, OrdersActivity::class.java)
                EventBus.getDefault().post(MessageEvent(notification.entity_id, notification.status))
                ordersIntent
            }
            else -> Intent(this, MainActivity::class.java)

        }
        // A fresh id per call keeps ordinary notifications from replacing one another, and as the
        // request code below it also keeps their PendingIntents distinct.
        notificationID = nextNotificationId()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If the target activity is already in the task, the activities above it are closed
        // instead of a new copy being stacked on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // FLAG_ONE_SHOT lets this intent be sent only once, on the first tap.
        val pendingIntent =
            PendingIntent.getActivity(
                this, notificationID, intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Shadows the class-level channelId. Every ordinary notification shares this one channel.
        val channelId = "notification_channel"
        val builder: Notification.Builder = Notification.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(notification.by_user_name)
            .setSubText(notification.title)
            .setContentText(notification.body)
            .setContentIntent(pendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(channelId)
        // On Android O and later the channel's settings decide sound and vibration, so these
        // builder calls take effect only on older versions.
        builder.setSound(uri)
        builder.setDefaults(Notification.DEFAULT_VIBRATE)
        builder.setAutoCancel(true)
        builder.setOnlyAlertOnce(true)

        // Registering a channel id that already exists does not reset the settings the user chose
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(channelId, resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
        }
        manager.notify(notificationID, builder.build())
    }

    // Stored id counter, wraps back to 1 once it passes 1000
    private fun nextNotificationId(): Int {
        // With nothing stored, the check reads 0 and the increment starts from the default 1, so
        // the first id is 2; a stored 1001 becomes 1, and any value up to 1000 goes up by one.
        if (sharedPreferences.getInt("NotifyId", 0) > 1000) {
            editor.putInt("NotifyId", 1)
        } else {
            editor.putInt("NotifyId", sharedPreferences.getInt("NotifyId", 1) + 1)
        }
        editor.apply()
        // apply updates the in-memory preferences at once, so this read already sees the value
        // just put, even though the disk write happens later.
        return sharedPreferences.getInt("NotifyId", 0)
    }

    override fun onNewToken(token: String) {
        var deviceToken: String? = null
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            deviceToken = task.result?.token
        }
        deviceToken = token
        // The value stored under "FCMTOKEN" is the token handed to this callback.
        Hawk.put("FCMTOKEN", deviceToken)
    }

    private fun showNotification(
        notification: NotificationBody,
        isRepeated: Boolean = false
    ) {
        try {
            // Each alert adds a row with a random id and state "1"; the completion listener in
            // play keeps replaying while getStatic returns a value.
            val databaseHelper = DatabaseHelper.getHelper(this)
            val uniqueID = UUID.randomUUID().toString()
            val date = System.currentTimeMillis()
            val state = "1"
            databaseHelper.addStatic(uniqueID, state)
            // The status text tells EventBus listeners whether the order was cancelled or newly
            // created.
            if(notification.sub_type == "ORDER_CANCELED")
                EventBus.getDefault().post(MessageEvent(notification.entity_id, "cancel_order"))
            else
                EventBus.getDefault().post(MessageEvent(notification.entity_id, "new_order"))
            val intent = Intent(this, OrdersActivity::class.java)
            intent.flags = 0
            // The current time cut down to an Int serves as the request code, and
            // FLAG_CANCEL_CURRENT cancels any pending intent already holding that code before the
            // new one is made.
            val pendingIntent = PendingIntent.getActivity(
                this, date.toInt(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            val title = notification.title
            val message = notification.body
            // A vibration pattern alternates waits and buzzes, starting with a wait, so five
            // entries of 1000 ms mean wait 1 s, buzz 1 s, wait 1 s, buzz 1 s, wait 1 s.
            val pattern = LongArray(5)
            for (i in pattern.indices) {
                pattern[i] = 1000
            }
            var builder: Notification.Builder = Notification.Builder(this)
            // Uses the class-level alert channel, not the ordinary channel of publishNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(this.channelId)
            var noti: Notification
            // Both branches build the same notification, and only the second attaches the tap
            // intent; the sound is raw/cancel for ORDER_CANCELED and raw/new_notify for any other
            // sub type.
            if (pendingIntent == null) {
                noti = builder.setSmallIcon(R.drawable.splash)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            this.resources,
                            R.drawable.splash
                        )
                    )
                    .setContentTitle(title)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setVibrate(pattern)
                    .setSound((if(notification.sub_type != "ORDER_CANCELED") Uri.parse("android.resource://" + this.packageName + "/raw/new_notify") else Uri.parse("android.resource://" + this.packageName + "/raw/cancel"))).build()
            } else {
                noti = builder.setSmallIcon(R.drawable.splash)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            resources,
                            R.drawable.splash
                        )
                    )
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setVibrate(pattern)
                    .setSound((if(notification.sub_type != "ORDER_CANCELED") Uri.parse("android.resource://" + this.packageName + "/raw/new_notify") else Uri.parse("android.resource://" + this.packageName + "/raw/cancel"))).build()
            }
            noti.flags = noti.flags or Notification.FLAG_AUTO_CANCEL
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // On O and later this alert channel carries the lights, vibration and the sound chosen
            // by sub type, with audio attributes marking it as a notification sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel(
                    this.channelId,
                    this.channelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
                mChannel.enableLights(true)
                mChannel.lightColor = R.color.colorPrimary
                mChannel.enableVibration(true)
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()

                mChannel.setSound(
                    if (notification.sub_type != "ORDER_CANCELED") Uri.parse(
                        "android.resource://" + this.packageName + "/raw/new_notify"
                    ) else Uri.parse("android.resource://" + this.packageName + "/raw/cancel"),
                    audioAttributes
                )
                notificationManager.createNotificationChannel(mChannel)
            }
            // The sound starts before the notification is posted, and isRepeated is true on this
            // path, so play uses the shared player with its 10-second replay.
            play(this, isRepeated, notification.sub_type == "ORDER_CANCELED")
            // entity_id becomes the notification id, so a second alert for the same order replaces
            // the first. A non-numeric id, including the text "null" when the key is absent,
            // throws here; the catch below logs it after the sound has already started.
            notificationManager.notify(notification.entity_id.toInt(), noti)
        } catch (e: Throwable) {
            // Any failure in the steps above is only logged as JSON and is not retried.
            Log.e("Jo3aan error : ", Gson().toJson(e))
        }
    }

    // Synchronized with runNotification: the message thread and the timer threads share the player.
    @Synchronized
    private fun play(context: Context, isRepeated: Boolean = false, isCancel: Boolean = false) {
        try {
            // Each call resets the count to 4 while earlier timers keep running. For example, a
            // second alert just after the first alert's 2-minute tick leaves six pending ticks, at
            // 3 and 4 minutes from the first and 3, 4, 5 and 6 from the second, and only four
            // counts, so the ticks at 5 and 6 do nothing.
            editor.putInt("alarmCount", 4)
            editor.apply()
            // Replay the alert once a minute for the next four minutes
            Timer("SettingUp1", false).schedule(object : TimerTask() {
                override fun run() {
                    runNotification(isCancel)
                }
            }, 60_000)
            Timer("SettingUp2", false).schedule(object : TimerTask() {
                override fun run() {
                    runNotification(isCancel)
                }
            }, 120_000)
            Timer("SettingUp3", false).schedule(object : TimerTask() {
                override fun run() {
                    runNotification(isCancel)
                }
            }, 180_000)
            Timer("SettingUp4", false).schedule(object : TimerTask() {
                override fun run() {
                    runNotification(isCancel)
                }
            }, 240_000)
            if (isRepeated) {
                // A player left from an earlier alert is released, so the new alert plays on a
                // new player and overlapping alerts never play two sounds at once.
                mNewOrderMediaPlayer?.release()
                mNewOrderMediaPlayer = MediaPlayer.create(context, if(!isCancel) R.raw.new_notify else R.raw.cancel)
                mNewOrderMediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mNewOrderMediaPlayer?.isLooping = false
                mNewOrderMediaPlayer?.start()
                mNewOrderStarted = Date().time
                // Fires at each end of playback. Within 10 s of the start, and while getStatic
                // returns a value, it rewinds and plays again. A 3 s clip ends at about 3, 6 and 9
                // s and replays each time; after the end near 12 s, the player is stopped,
                // released and cleared.
                mNewOrderMediaPlayer?.setOnCompletionListener { mp ->
                    if ((Date().time - (mNewOrderStarted ?: 0) <= 10000) && DatabaseHelper.getHelper(
                            context
                        )?.getStatic() != null) {
                        mp.seekTo(0)
                        mp.start()
                        Log.e("Jo3aan : ", Gson().toJson(DatabaseHelper.getHelper(context)?.getStatic()))
                    } else {
                        mNewOrderMediaPlayer?.stop()
                        mNewOrderMediaPlayer?.release()
                        mNewOrderMediaPlayer = null
                        mNewOrderStarted = null
                    }
                }
            } else {
                // This path uses a local player, not the shared field, so runNotification and
                // later alerts never release it.
                val mp = MediaPlayer.create(context, if(!isCancel) R.raw.new_notify else R.raw.cancel)
                mp.reset()
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mp.isLooping = false
                mp.start()
            }
        } catch (e: Throwable) {
            Log.e("Jo3aan error : ", Gson().toJson(e))
        }
    }

    @Synchronized
    private fun runNotification(isCancel: Boolean) {
        // A default of 0 means a tick plays nothing if no count was ever stored.
        var alarmCount = sharedPreferences.getInt("alarmCount", 0)
        Log.e("CHECK ALARM COUNT: ", alarmCount.toString())
        // Once the count reaches 0, later ticks only log, so at most four replays follow each
        // reset.
        if (alarmCount > 0) {
            mNewOrderMediaPlayer?.release()
            mNewOrderMediaPlayer = MediaPlayer.create(this, if(isCancel) R.raw.cancel else R.raw.new_notify)
            mNewOrderMediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mNewOrderMediaPlayer?.isLooping = false
            mNewOrderMediaPlayer?.start()
            Log.e("Hello Alarm: ", alarmCount.toString())
            // The count drops each time this tick creates a player, for example 4 to 3 after
            // the first minute. A player still active from before is released above first.
            editor.putInt("alarmCount", --alarmCount)
            editor.apply()
            // On completion the player is released and the field is cleared, so the next alert or
            // tick starts from a new player.
            mNewOrderMediaPlayer?.setOnCompletionListener { mp ->
                mNewOrderMediaPlayer?.stop()
                mNewOrderMediaPlayer?.release()
                mNewOrderMediaPlayer = null
                mNewOrderStarted = null
            }
        }
    }
}
