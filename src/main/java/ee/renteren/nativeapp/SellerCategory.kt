package ee.renteren.nativeapp

/** Seller category with its listing count. */
data class SellerCategory(val id: Int, val name: String, val count: Int)
