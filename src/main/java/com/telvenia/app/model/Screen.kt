/*
 * Gson maps one display screen from JSON, with its grid row and column, orientation, status,
 * brightness, volume and API key. Optional fields cover subscription status, a watermark override
 * and wall row, column and size counts.
 */
package com.telvenia.app.model

import com.google.gson.annotations.SerializedName

data class Screen(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("ip_address") val ipAddress: String,
    @SerializedName("grid_row") val gridRow: Int,
    @SerializedName("grid_col") val gridCol: Int,
    @SerializedName("orientation") val orientation: String,
    @SerializedName("status") val status: String,
    @SerializedName("brightness") val brightness: Int,
    @SerializedName("volume") val volume: Int,
    @SerializedName("api_key") val apiKey: String,
    @SerializedName("subscription_status") val subscriptionStatus: String = "trial",
    @SerializedName("watermark_override") val watermarkOverride: Int? = null,
    @SerializedName("wall_row") val wallRow: Int? = null,
    @SerializedName("wall_col") val wallCol: Int? = null,
    @SerializedName("wall_rows") val wallRows: Int? = null,
    @SerializedName("wall_cols") val wallCols: Int? = null
)
