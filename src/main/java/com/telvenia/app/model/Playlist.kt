/*
 * A named playlist from JSON whose items refer to media by id only.
 */
package com.telvenia.app.model

import com.google.gson.annotations.SerializedName

data class Playlist(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("items") val mediaItems: List<PlaylistMediaItem>? = emptyList()
)
