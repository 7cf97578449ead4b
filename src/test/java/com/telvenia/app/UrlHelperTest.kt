/*
 * Checks UrlHelper.buildMediaUrl: backslash paths go under /uploads with spaces percent-encoded,
 * an existing /uploads prefix isn't repeated, full URLs pass unchanged, and a blank path throws.
 */
package com.telvenia.app

import com.telvenia.app.utils.UrlHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class UrlHelperTest {
    @Test
    fun mediaPathsGoUnderUploadsOnceAndAreEncoded() {
        // The trailing slash here must not leave a double slash before uploads in the results.
        val server = "http://signage.example:3000/"
        assertEquals("http://signage.example:3000/uploads/a/My%20Clip.mp4", UrlHelper.buildMediaUrl(server, "\\a\\My Clip.mp4"))
        assertEquals("http://signage.example:3000/uploads/b.png", UrlHelper.buildMediaUrl(server, "/uploads/b.png"))
        assertEquals("https://cdn.example/c.png", UrlHelper.buildMediaUrl(server, "https://cdn.example/c.png"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun blankPathIsRefused() {
        UrlHelper.buildMediaUrl("http://signage.example", " ")
    }
}
