/*
 * Declares the vendor's HTTP endpoints and builds one shared Retrofit client for them, with Gson
 * turning JSON replies into the data classes.
 */
package com.galvelia.app.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface VendorApi {
    /** The locations, and whether the key is a premium licence. */
    @GET("locations")
    suspend fun getLocations(@Query("key") key: String): LocationsResponse

    /** A proxy in the location with this code. */
    @GET("proxy")
    suspend fun getConnection(@Query("location") code: String, @Query("key") key: String): ProxyResponse
}

object RetrofitClient {
    // The vendor's API unless the system property vendor.api.url names another one.
    private val baseUrl = System.getProperty("vendor.api.url") ?: "https://vendor.example/api/"

    /**
     * Created once, on first access. baseUrl is read when RetrofitClient is first touched, so the
     * property must be set before that.
     */
    val api: VendorApi by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VendorApi::class.java)
    }
}
