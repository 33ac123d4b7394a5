package ee.renteren.nativeapp

internal suspend fun handleOrderPhoto(photo: OrderPhoto) {
    throw UnsupportedOperationException()
}
