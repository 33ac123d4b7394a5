package ee.renteren.nativeapp

/** Full chat room state. */
data class ChatState(
    val inbox: List<ChatConversation> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val thread: ChatThread? = null,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val deciding: Boolean = false,
    val draft: String = "",
    val assets: List<ChatAsset> = emptyList(),
    val uploading: Boolean = false,
    val error: String? = null,
    val query: String = "",
    val filter: String = "all",
    val managing: Boolean = false,
    val notice: String? = null,
)
