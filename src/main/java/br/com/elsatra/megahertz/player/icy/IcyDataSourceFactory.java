/*
 * Builder takes the required OkHttp client in its constructor and the optional user agent and
 * listener through chained setters, where a second call keeps the last value. build() copies them
 * into the factory, and createDataSource hands those same three values to every source it makes.
 */
package br.com.elsatra.megahertz.player.icy;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

/**
 * Creates an IcyDataSource for each stream the player opens, all sharing one OkHttp client,
 * user agent and metadata listener.
 */
public final class IcyDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient client;
    private final String userAgent;
    private final IcyDataSource.IcyMetadataListener icyMetadataListener;

    private IcyDataSourceFactory(Builder builder) {
        this.client = builder.client;
        this.userAgent = builder.userAgent;
        this.icyMetadataListener = builder.icyMetadataListener;
    }

    @Override
    public IcyDataSource createDataSource() {
        // A new source on each call, because each source holds its own response, stream and
        // metadata counters; a null user agent or listener means no User-Agent header or no title
        // reports.
        return new IcyDataSource(this.client, this.userAgent, this.icyMetadataListener);
    }

    public static class Builder {
        private final OkHttpClient client;
        private String userAgent;
        private IcyDataSource.IcyMetadataListener icyMetadataListener;

        public Builder(OkHttpClient client) {
            this.client = client;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setIcyMetadataListener(IcyDataSource.IcyMetadataListener icyMetadataListener) {
            this.icyMetadataListener = icyMetadataListener;
            return this;
        }

        public IcyDataSourceFactory build() {
            return new IcyDataSourceFactory(this);
        }
    }
}
