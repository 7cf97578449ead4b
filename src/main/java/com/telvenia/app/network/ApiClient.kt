/*
 * Builds and caches one Retrofit instance whose OkHttp client retries failed calls, logs full
 * bodies and allows 30 seconds each to connect, read and write. The first getClient call fixes the
 * base URL, and later calls return the cached instance and ignore their argument. RetryInterceptor
 * is added before the logging interceptor, so every attempt it makes, including retries, passes
 * through logging.
 */
package com.telvenia.app.network

import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val TAG = "ApiClient"
    /**
     * Set on the first getClient call and never reset afterwards.
     */
    private var retrofit: Retrofit? = null

    fun getClient(baseUrl: String): Retrofit {
        if (retrofit == null) {
            val logging = HttpLoggingInterceptor()
            // Nível mais verboso para diagnóstico
            logging.setLevel(HttpLoggingInterceptor.Level.BODY)
            // Não registrar a chave da API nos logs
            logging.redactHeader("X-API-Key")

            val okClient = OkHttpClient.Builder()
                .addInterceptor(RetryInterceptor())  // Nova tentativa automática
                .addInterceptor(logging)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        // Non-null here because the branch above assigns it whenever it was null.
        return retrofit!!
    }

    /**
     * Interceptor que faz retry automático em respostas 429 ou 5xx
     */
    class RetryInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var response = chain.proceed(request)
            var tryCount = 0
            val maxRetries = 3

            // Loops only while the latest response is an unsuccessful 429 or 5xx and fewer than
            // three retries have run, so at most four requests go out.
            while (!response.isSuccessful && tryCount < maxRetries && shouldRetry(response)) {
                tryCount++
                val code = response.code
                Log.w(TAG, "Request failed with code $code, retry $tryCount/$maxRetries for URL: ${request.url}")
                // Espera linear: 1s, 2s, 3s (o dobro em caso de rate limit)
                val delayMs = tryCount * (if (code == 429) 2000L else 1000L)
                try {
                    Thread.sleep(delayMs)
                } catch (ie: InterruptedException) {
                    Log.e(TAG, "Retry sleep interrupted", ie)
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt()
                    return response
                }
                // Closes the failed response before proceeding again, so its connection is
                // released; an interrupted wait above returns it still open.
                response.close()
                response = chain.proceed(request)
            }
            return response
        }

        private fun shouldRetry(response: Response): Boolean {
            // Retry em erros de servidor (5xx) ou rate limit (429)
            return response.code >= 500 || response.code == 429
        }
    }
}
