/*
 * Fetches an order photo's bytes through the model's repository using the session.
 */
package ee.renteren.nativeapp

internal suspend fun loadOrderImage(model: AccountViewModel, session: String, photo: OrderPhoto): ByteArray =
    model.repository.orderImage(session, photo)
