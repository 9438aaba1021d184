/*
 * Fetches the splash ad and reports the result through a DataSource callback instead of returning
 * it.
 */
package app.data.remote

import app.datasource.DataSource
import app.net.Network
import app.net.RemoteService
import com.syrivik.teacher.model.card.guide.AdCard

object SplashHelper {
    private val service: RemoteService = Network.remote()

    suspend fun getSplashAd(callback: DataSource.Callback<AdCard>) {
        try {
            val result = service.getSplashAd()
            if (result.isSuccess) {
                callback.onDataLoaded(result.data)
            } else {
                callback.onDataNotAvailable(result.rspInf)
            }
        } catch (e: Exception) {
            // Any thrown exception, network or parsing, reaches the callback as an empty message.
            callback.onDataNotAvailable("")
        }
    }
}
