package ee.renteren.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class AccountViewModel(
    application: Application,
    private val repository: AccountData = AccountRepository(),
    sessionStore: SessionStore = SessionVault(application),
    oauthStateStore: SessionStore = SessionVault(
        application,
        name = "oauth",
        allow = { GooglePending.parse(it) != null },
    ),
) : AndroidViewModel(application) {

    private val mutableState = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutableState.asStateFlow()
    private var epoch = 0
    private var token: String? = null
    private var language: String = ""
    val myListings: MyListingsSession = MyListingsSession(
        request = ::listingRequest,
        fail = ::fail,
        setCount = ::setMyListingCount,
    )
    val shops: ShopSession = ShopSession(::shopRequest, ::shopsValidator)
    val orders: OrderSession = OrderSession(::shopRequest, ::ordersValidator, ::fail)
    val reviews: ReviewSession = ReviewSession(::shopRequest, ::reviewsValidator, ::fail)
    val chat: ChatSession = ChatSession(
        request = ::listingRequest,
        fail = ::fail,
    )
    val cart: CartSession = CartSession(
        request = ::listingRequest,
        fail = ::fail,
        setCount = ::setCartCount,
    )
    val checkout: CheckoutSession = CheckoutSession(
        request = ::listingRequest,
        validator = ::checkoutValidator,
        fail = ::fail,
    )
    val listingEditor: ListingEditorSession = ListingEditorSession(
        request = ::listingRequest,
        validator = ::listingEditorValidator,
        fail = ::fail,
    )

    // Runs the block with the current session and language. A 401 signs the account out first;
    // a result that arrives after the account or language changed is dropped.
    private suspend fun <T> chatAuthenticated(block: suspend (String, String) -> T): T {
        // A missing token becomes a 401 without sending any request, and it is thrown outside the
        // try, so fail is not called.
        val session = token ?: throw ApiException(401, "unauthenticated")
        // These are captured before suspending; reading epoch and language only afterwards would
        // miss changes made while the request was running.
        val version = epoch
        val lang = language
        val result = try {
            block(session, lang)
        } catch (error: ApiException) {
            if (error.status == 401) {
                // This gets the epoch from before the call, not the current one, and the error is
                // still rethrown afterwards.
                fail(error, version)
            }
            throw error
        }
        // Both are compared after the call returns, so any sign-out, new session or setLanguage
        // during the request makes its result throw instead. Callers then see a cancellation
        // rather than data for the wrong account or language.
        if (version != epoch || lang != language) throw CancellationException("Account changed")
        return result
    }

    suspend fun listingRequest(input: JSONObject): JSONObject {
        return chatAuthenticated { session, lang ->
            repository.listingWorkspace(session, lang, input)
        }
    }

    suspend fun saveLanguage(value: String) {
        listingRequest(
            JSONObject().put("operation", "language").put("language", value),
        )
        // The local profile changes only after the server call succeeds. A null profile stays
        // null.
        mutableState.update { item ->
            item.copy(
                profile = item.profile?.copy(language = value),
            )
        }
    }

    suspend fun shopRequest(input: JSONObject, query: Map<String, String>): JSONObject {
        return chatAuthenticated { session, lang ->
            repository.shops(
                token = session,
                language = lang,
                request = input,
                headers = query,
            )
        }
    }

    private fun shopsValidator(response: String): Boolean {
        // Length is checked before parsing. Malformed JSON, or a missing or non-positive "actor",
        // gives false.
        return response.length <= 250_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    private fun ordersValidator(response: String): Boolean {
        return response.length <= 50_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    private fun reviewsValidator(response: String): Boolean {
        return response.length <= 50_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    private fun checkoutValidator(response: String): Boolean {
        return response.length <= 20_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    private fun listingEditorValidator(response: String): Boolean {
        return response.length <= 100_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    fun setLanguage(value: String) {
        // The same language again causes no resets or reloads.
        if (value == language) return
        chat.reset()
        cart.reset()
        shops.languageChanged()
        myListings.reset()
        // Any request started with the old language is discarded when it returns, because
        // chatAuthenticated compares against this field.
        language = value
        reviews.languageChanged()
        orders.languageChanged()
        if (token != null) {
            loadFavorites()
            loadWorkspace()
            // An empty profileSection means there is no section to reload.
            if (state.value.profileSection.isNotEmpty()) {
                loadProfileSection(
                    state.value.profileSection,
                    state.value.profileId,
                    state.value.profileFilter,
                )
            }
        }
    }

}
