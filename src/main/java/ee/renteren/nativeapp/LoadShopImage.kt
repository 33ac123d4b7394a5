package ee.renteren.nativeapp

// Loader for a shop asset; the second argument is not used.
internal fun AccountViewModel.loadShopImage(id: Int, asset: String): suspend (String, String) -> ByteArray =
    { session, _ -> repository.shopImage(session, id, asset) }
