// Replacement for Media3's DefaultMediaSourceFactory (androidx.media3 is not to be had here): it
// hands the data source factory to the player.
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DefaultDataSource

class DefaultMediaSourceFactory(val dataSourceFactory: DefaultDataSource.Factory)
