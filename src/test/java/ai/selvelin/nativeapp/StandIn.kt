package ai.selvelin.nativeapp

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers
import stubs.AndroidKeyStoreStandIn

/** Runs stubs/chym_api.py on a free port, points the app at it and registers the AndroidKeyStore stand-in. */
class StandIn : ExternalResource() {
    private lateinit var process: Process

    override fun before() {
        process = ProcessBuilder("python3", "stubs/chym_api.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val port = process.inputStream.bufferedReader().readLine().removePrefix("port ")
        System.setProperty("chym.api", "http://localhost:$port/")
        AndroidKeyStoreStandIn.register()
        // The view model factory keeps the first test's Application in a static; each test has its own.
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
    }

    public override fun after() {
        process.destroy()
        process.waitFor()
    }
}
