// Stands in for the Android device: Robolectric hosts the app the way a phone would. The start
// command runs this class alone (see README): it starts the server stand-in, points BaseApi.url
// at it, initialises Firebase as Android's start-up provider would, launches the launcher
// activity and prints what the screen it reaches shows. Given -Dhost.phone, -Dhost.country and
// -Dhost.password it then logs in and prints the screen that follows.
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendStandIn
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.model.LoginModel
import com.norsaria.jo3aan_restaurants.api.base.BaseApi
import com.norsaria.jo3aan_restaurants.main.MainActivity
import com.norsaria.jo3aan_restaurants.splash.SplashActivity
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        Host.boot()
        var screen: Activity = Host.launch(Intent(Host.app, SplashActivity::class.java))
        Host.idleFor(950)
        screen = Host.next(screen) ?: screen
        println(Host.describe(screen))
        val phone = System.getProperty("host.phone") ?: return
        screen.findViewById<EditText>(R.id.countryCode).setText(System.getProperty("host.country", "90"))
        screen.findViewById<EditText>(R.id.phone).setText(phone)
        screen.findViewById<EditText>(R.id.password).setText(System.getProperty("host.password", ""))
        screen.findViewById<View>(R.id.login).performClick()
        val from = screen
        Host.idleUntil { Host.peekNext() != null || ShadowToast.getLatestToast() != null }
        screen = Host.next(from) ?: from
        Host.idleUntil(3000) { false }
        println(Host.describe(screen))
    }
}

/** The host's side of a run: the server, the looper, and what the user sees. */
object Host {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** One server per Robolectric sandbox, started on first use. */
    val server: BackendStandIn by lazy { BackendStandIn.start(0) }

    /**
     * What Android and the device would do before the app's first screen: the server, the
     * device's ANDROID_ID, Firebase.
     */
    fun boot() {
        BaseApi.url = server.baseUrl()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "host-device-1")
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    /** Signs the seed branch account in and stores token, user and branch as LoginActivity does. */
    fun signIn() {
        val r = ApiService.create().login(LoginModel("(90) 5321112233", "lezzet123")).blockingFirst()
        Hawk.put("Token", "bearer ${r.data?.user?.token}")
        Hawk.put("User", Gson().toJson(r.data?.user))
        Hawk.put("Branch", Gson().toJson(r.data?.branch))
    }

    /** A test's start: the host booted, the server's seed reloaded and the seed branch signed in. */
    fun freshSignIn() {
        boot()
        server.reset()
        signIn()
    }

    /** Runs [action] with the server out of reach: the requests it starts fail as with no network. */
    fun <T> offline(action: () -> T): T {
        BaseApi.url = "http://127.0.0.1:1/api/"
        try {
            return action()
        } finally {
            BaseApi.url = server.baseUrl()
        }
    }

    /** Runs [action], waits for the toast it leads to and returns its text. */
    fun toastAfter(action: () -> Unit): String? {
        val before = ShadowToast.getLatestToast()
        action()
        idleUntil { ShadowToast.getLatestToast() !== before }
        return ShadowToast.getTextOfLatestToast()
    }

    /** What the server now holds under [key] of its state (e.g. "device_tokens"). */
    fun state(key: String): com.google.gson.JsonElement =
        (BackendStandIn::class.java.getDeclaredField("st").apply { isAccessible = true }.get(server)
                as com.google.gson.JsonObject).get(key)

    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)
            .setup().get()
        idle()
        return activity
    }

    /** Opens MainActivity, taps its view [id] and brings up the screen that tap starts. */
    fun fromMain(id: Int): Activity {
        val main: Activity = launch(Intent(app, MainActivity::class.java))
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<View>(id).performClick()
        return next(main)!!
    }

    /** The activity the app started last, if any, brought up as Android would. */
    fun next(from: Activity): Activity? {
        val intent = shadowOf(from.application).nextStartedActivity ?: return null
        return launch(intent)
    }

    fun peekNext(): Intent? = shadowOf(app).peekNextStartedActivity()

    /** The row view a list shows at this position, scrolled into sight first. */
    fun row(list: androidx.recyclerview.widget.RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until done() holds (the server answers on other threads). */
    fun idleUntil(timeoutMillis: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        idle()
        return done()
    }

    /** The screen's name and every text shown on it, in layout order, then the last toast. */
    fun describe(activity: Activity): String {
        val texts = mutableListOf<String>()
        collect(activity.window.decorView, texts)
        val toast = ShadowToast.getTextOfLatestToast()
        return "== " + activity.javaClass.simpleName + "\n" + texts.joinToString("\n") +
                (if (toast != null) "\n(toast) $toast" else "")
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString().trim())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
