package ee.renteren.nativeapp

/** One choice of a profile field or section filter; a filter may carry its own choices. */
data class ProfileOption(val value: String, val label: String, val options: List<ProfileOption> = emptyList())
