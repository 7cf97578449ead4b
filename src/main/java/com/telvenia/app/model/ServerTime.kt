/*
 * Gson model for the server's clock, read from the "time" field.
 */
package com.telvenia.app.model

import com.google.gson.annotations.SerializedName

data class ServerTime(
    @SerializedName("time") val time: Long
)
