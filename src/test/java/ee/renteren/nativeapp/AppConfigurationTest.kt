/*
 * Checks AppConfiguration.parse on raw JSON. A schema version other than 1 throws. A version-1
 * document that mixes good and bad values keeps only the values the assertions list, and falls
 * back to a default wherever a value is dropped.
 */
package ee.renteren.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigurationTest {
    @Test(expected = IllegalArgumentException::class)
    fun otherSchemaVersionsAreRejected() {
        AppConfiguration.parse(JSONObject("""{"schema_version":2}"""))
    }

    @Test
    fun parseKeepsOnlyAcceptedValues() {
        val config = AppConfiguration.parse(
            JSONObject(
                """{"schema_version":1,"brand":{"name":" ","logo_url":"https://marketplace.example:443/l.png"},
                "display":{"navigation_labels":false},"auth":{"website_providers":["google","facebook"]},
                "banner":{"enabled":true,"image_url":"https://www.marketplace.example/b.png","target_url":"https://marketplace.example/x?y=1","height":300},
                "countries":[{"id":1,"name":"Eesti"},{"id":1,"name":"Again"},{"id":0,"name":"Zero"},{"id":2,"name":""}]}""",
            ),
        )
        // A blank brand name gives way to "Shopfront". showCity, which is absent from the input,
        // reads true. Of the two website providers, only "google" is kept.
        assertEquals("Shopfront", config.name)
        assertNull(config.logoUrl)
        assertEquals(false, config.navigationLabels)
        assertEquals(true, config.showCity)
        assertEquals(setOf("google"), config.websiteProviders)
        // A height of 300 comes back as 220, and the target URL given here comes back as null
        // while the image URL is kept.
        assertEquals(AppBanner("https://www.marketplace.example/b.png", null, 220), config.banner)
        // Of the four countries, only the first survives: the repeated id 1, id 0 and the empty
        // name are all dropped.
        assertEquals(listOf(Country(1, "Eesti")), config.countries)
    }
}
