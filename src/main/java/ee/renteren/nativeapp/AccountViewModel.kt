package ee.renteren.nativeapp

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class AccountViewModel(
    application: Application,
    private val repository: AccountData,
    private val vault: SessionStore,
    private val googleVault: SessionStore,
) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable.asStateFlow()
    /**
     * Falls back to the device language when nothing is stored; any value that isn't a key of
     * UiCopy.languages becomes "et".
     */
    private var language = application.getSharedPreferences("native_preferences", Context.MODE_PRIVATE)
        .getString("language", Locale.getDefault().language)
        ?.takeIf(UiCopy.languages::containsKey) ?: "et"
    private val storageMutex = Mutex()
    private val favoritesMutex = Mutex()
    private var token: String? = null
    internal var epoch = 0
    private var profileGeneration = 0
    internal var locationGeneration = 0
    private var profileJob: Job? = null
    private var locationJob: Job? = null
    private var favoriteJob: Job? = null
    private var google: GooglePending? = null
    /**
     * Every session call goes through chatAuthenticated, which supplies the current token and
     * language at call time.
     */
    private val myListings = MyListingsSession(viewModelScope) { input, query ->
            chatAuthenticated { token, language -> repository.myListings(token, language, input, query) }
        }
    /**
     * Each vault check compares against the token held when the check runs, not at construction,
     * so data saved under an earlier session stops matching once the token changes or is cleared.
     */
    private val shops = ShopSession(
        scope = viewModelScope,
        current = { input, query ->
            chatAuthenticated { token, language -> repository.shops(token, language, input, query) }
        },
        save = { id, name, bio, iban, logo ->
            chatAuthenticated { token, language -> repository.shopUpdate(token, language, id, name, bio, iban, logo) }
        },
        vault = SessionVault(application, "shop_draft") { it == token },
        seller = { state.value.profile?.id ?: 0 },
        asset = { id, path -> chatAuthenticated { token, language -> repository.asset(token, language, id, path)
            .getOrThrow() } },
    )
    private val orders = OrderSession(
        scope = viewModelScope,
        queue = { input, query ->
            chatAuthenticated { token, language -> repository.orders(token, language, input, query) }
        },
        vault = SessionVault(application, "order_pending") { it == token },
        seller = { state.value.profile?.id ?: 0 },
        prepare = { photo ->
            chatAuthenticated { token, language -> repository.prepareOrderPhoto(token, language, photo) }
        },
    )
    private val reviews = ReviewSession(
        scope = viewModelScope,
        queue = { input, query ->
            chatAuthenticated { token, language -> repository.reviews(token, language, input, query) }
        },
        vault = SessionVault(application, "review_pending") { it == token },
        seller = { state.value.profile?.id ?: 0 },
    )
    private val chat = ChatSession(
        scope = viewModelScope,
        list = { path, input, query ->
            chatAuthenticated { token, language -> repository.chatList(token, language, path, input, query) }
        },
        asset = { id, bytes ->
            chatAuthenticated { token, language -> repository.chatPhoto(token, language, id, bytes) }
        },
        prepare = { id ->
            chatAuthenticated { token, language -> repository.chatPrepare(token, language, id) }
        },
    )
    private val cart = CartSession(viewModelScope) { request ->
        chatAuthenticated { token, language -> repository.cart(token, language, request) }
    }
    private val checkout = CheckoutSession(
        scope = viewModelScope,
        queue = { input, query ->
            chatAuthenticated { token, language -> repository.checkout(token, language, input, query) }
        },
        vault = SessionVault(application, "checkout_pending") { it == token },
        seller = { state.value.profile?.id ?: 0 },
    )
    private val listingEditor = ListingEditorSession(
        scope = viewModelScope,
        open = { path, input, query ->
            chatAuthenticated { token, language -> repository.listingEditor(token, language, path, input, query) }
        },
        photo = { draft, request, bytes ->
            chatAuthenticated { token, language ->
                repository.listingAddPhoto(token, language, draft, request, bytes)
            }
        },
        photoList = { id ->
            chatAuthenticated { token, language -> repository.listingPhoto(token, language, id) }
        },
        vault = SessionVault(application, "listing_draft") { it == token },
        seller = { state.value.profile?.id ?: 0 },
    )

    init {
        // Restores the stored session before the first state is published.
        viewModelScope.launch {
            // Both reads run on the IO dispatcher, one after the other, so preference access stays
            // off the main thread.
            token = withContext(Dispatchers.IO) { loadToken() }
            google = withContext(Dispatchers.IO) { loadGoogle() }
            // A restored token takes precedence over a pending Google sign-in: the pending value
            // is dropped before syncGoogle runs, so the published state never shows both.
            if (token != null) {
                google = null
                withContext(Dispatchers.IO) { syncGoogle() }
            }
            // Loading clears only after both stored values are read, so the UI never shows
            // signed-out while a saved token is still being loaded.
            mutable.update { it.copy(loading = false, signedIn = token != null, google = google != null) }
            // Nothing is fetched without a token.
            if (token != null) refresh()
        }
    }

}
