/*
 * Defines a disposable data source and the separate success and failure callbacks it reports
 * through.
 */
package app.datasource

interface DataSource {
    fun dispose()

    interface Callback<T> : SucceedCallback<T>, FailedCallback
    interface SucceedCallback<T> {
        fun onDataLoaded(t: T)
    }

    interface FailedCallback {
        fun onDataNotAvailable(msg: String)
    }

}
