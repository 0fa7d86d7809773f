// Replacement for Media3's data sources (androidx.media3 is not to be had here): they open a URI
// for reading, over http(s) with HttpURLConnection or from the file system.
package androidx.media3.datasource

import android.content.Context
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DefaultHttpDataSource {
    class InvalidResponseCodeException(val responseCode: Int) : IOException("HTTP status $responseCode")

    class Factory {
        private var allowCrossProtocolRedirects = false
        private var defaultRequestProperties: Map<String, String> = emptyMap()

        fun setAllowCrossProtocolRedirects(allowCrossProtocolRedirects: Boolean) =
            apply { this.allowCrossProtocolRedirects = allowCrossProtocolRedirects }

        fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>) =
            apply { this.defaultRequestProperties = defaultRequestProperties }

        fun open(url: String): InputStream {
            var target = URL(url)
            repeat(MAX_REDIRECTS) {
                val connection = target.openConnection() as HttpURLConnection
                defaultRequestProperties.forEach(connection::setRequestProperty)
                val status = connection.responseCode
                val location = connection.getHeaderField("Location")
                // HttpURLConnection follows redirects within a protocol; one between http and https
                // comes back here and is followed only when allowed.
                if (status in 300..399 && location != null && allowCrossProtocolRedirects) {
                    target = URL(target, location)
                    connection.disconnect()
                    return@repeat
                }
                if (status >= 400) {
                    connection.disconnect()
                    throw InvalidResponseCodeException(status)
                }
                return connection.inputStream
            }
            throw IOException("too many redirects: $url")
        }
    }

    private companion object {
        const val MAX_REDIRECTS = 20
    }
}

class DefaultDataSource {
    class Factory(context: Context, private val baseDataSourceFactory: DefaultHttpDataSource.Factory) {
        fun open(uri: String): InputStream =
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                baseDataSourceFactory.open(uri)
            } else {
                FileInputStream(uri.removePrefix("file://"))
            }
    }
}
