package ee.renteren.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    // Ootel Google'i sisselogimise tagasisuunamise URL, kui see on olemas.
    private var googleCallback: String? by mutableStateOf(null)

    /**
     * Recreation re-reads the same intent here, so a handled redirect must be cleared from
     * intent.data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Käivitava intenti URL jäetakse alles ainult siis, kui see on Google'i tagasisuunamine.
        googleCallback = intent?.dataString?.takeIf(GoogleSignIn::isCallback)
        enableEdgeToEdge()
        setContent {
            RenterenTheme {
                // googleCallback is Compose state, so onNewIntent updates recompose this.
                NativeCatalog(
                    googleCallback = googleCallback,
                    acceptGoogleCallback = {
                        // Tagasisuunamine on käsitletud: unustame selle, et seda uuesti ei töödeldaks.
                        googleCallback = null
                        intent.data = null
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps later reads of intent, including the clearing in acceptGoogleCallback, on this
        // redirect instead of the launching one.
        setIntent(intent)
        // Juba avatud ekraanile saabunud tagasisuunamine asendab eelmise väärtuse.
        googleCallback = intent.dataString?.takeIf { GoogleSignIn.isCallback(it) }
    }
}
