/*
 * Shared setup for the Robolectric tests. TestEnv starts and stops StubServer on port 18080, runs
 * the main looper until a condition holds, and wires a real MusicService into bindService with
 * every media source reported as SONG_MS long. AppTest is the base class: it runs tests with
 * Robolectric and, after each test, stops Koin and unregisters every EventBus subscriber, so
 * neither carries over between tests. Tests call prepareMedia, or launchMain, which also starts
 * the server and sets consent, before building the launcher.
 */
package testutil

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.music.player.MusicPlayActivity
import com.music.player.service.MusicService
import musicapp.ext.util.AgreementStore
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stub.server.StubServer
import java.net.BindException

object TestEnv {
    /**
     * Length in milliseconds given to every media source by prepareMedia; tests wait this long
     * plus a margin for a song to end.
     */
    const val SONG_MS = 3000

    fun startStub() {
        try {
            // Port 18080 matches the URLs in the tests' song and image data.
            StubServer.start(18080)
        } catch (e: java.io.UncheckedIOException) {
            // already served on this machine
            if (e.cause !is BindException) throw e
        }
    }

    fun stopStub() = StubServer.stop()

    /** Runs the main looper and waits until cond holds. */
    fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
        // Wall-clock time, not Robolectric's clock, because the awaited work may run on real
        // threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            // Sleeping between polls gives work on other threads time to post results to the main
            // looper before the next idle.
            Thread.sleep(20)
        }
    }

    /** Media info for every source, as a device's decoder gives it, and the real MusicService for bindService. */
    fun prepareMedia(): MusicService {
        // Without a media info provider, a ShadowMediaPlayer data source has no duration, so
        // playback could not be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(SONG_MS, 0) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // Makes bindService for MusicService return this instance's binder, so tests and
        // activities talk to the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), service.binder)
        return service
    }

    /** The launcher as a device starts it, with the stub server up and consent already given. */
    fun launchMain(): ActivityController<MusicPlayActivity> {
        startStub()
        prepareMedia()
        AgreementStore.setAgreed(true)
        // setup runs create, start and resume, so the launcher is resumed when returned.
        return Robolectric.buildActivity(MusicPlayActivity::class.java).setup()
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun resetGlobals() {
        // Koin is started by the application for each test, so it must be stopped before the next
        // one starts.
        stopKoin()
        val bus = EventBus.getDefault()
        // The subscriber map is private in EventBus, so it is read by reflection. The keys are
        // copied to a list first because unregister removes entries while the loop runs.
        val field = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (field.get(bus) as Map<*, *>).keys.toList().forEach { bus.unregister(it) }
    }
}
