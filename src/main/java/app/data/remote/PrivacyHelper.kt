/*
 * Wraps two remote privacy calls as suspend functions that report through a DataSource.Callback
 * instead of returning a value. A successful result goes to onDataLoaded. A failed one goes to
 * onDataNotAvailable with the server's rspInf. Callers pick the coroutine context.
 */
package app.data.remote

import app.datasource.DataSource
import app.net.Network
import com.syrivik.teacher.model.card.CommonCard
import com.syrivik.teacher.model.card.protocol.PrivacyCard

object PrivacyHelper {
    private val service = Network.remote()

    /**
     * Any exception, including one thrown inside onDataLoaded, ends in onDataNotAvailable with a blank message
     * instead of the server's rspInf.
     */
    suspend fun getPrivacyInfo(callback: DataSource.Callback<in PrivacyCard>) {
        try {
            val result = service.getPrivacyInfo()
            if (result.isSuccess)
                callback.onDataLoaded(result.data)
            else
                callback.onDataNotAvailable(result.rspInf)
        } catch (e: Exception) {
            callback.onDataNotAvailable("")
        }
    }

    /**
     * Passes the whole result card to onDataLoaded, not its data field. Like getPrivacyInfo, it
     * turns any exception into a blank message.
     */
    suspend fun signPrivacy(callback: DataSource.Callback<in CommonCard>) {
        try {
            val result = service.signPrivacy()
            if (result.isSuccess)
                callback.onDataLoaded(result)
            else
                callback.onDataNotAvailable(result.rspInf)
        } catch (e: Exception) {
            callback.onDataNotAvailable("")
        }
    }
}
