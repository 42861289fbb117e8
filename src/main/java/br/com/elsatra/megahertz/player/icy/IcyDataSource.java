package br.com.elsatra.megahertz.player.icy;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads an internet radio stream over OkHttp, asking for ICY metadata. Only the audio bytes reach
 * the player: the metadata block that follows every icy-metaint audio bytes is cut out, and each
 * new StreamTitle is reported to the listener on the main thread. A stream without icy-metaint
 * is read as it is.
 */
public final class IcyDataSource extends BaseDataSource {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final IcyMetadataListener listener;
    private final Handler mainHandler;
    private Response response;
    private InputStream inputStream;
    private boolean opened;
    /** Audio bytes between two metadata blocks, 0 when the stream has none */
    private int metadataInterval;
    /** Audio bytes left before the next metadata block */
    private int bytesUntilMetadata;
    /** Last title reported, so only a change is reported again */
    private String lastTitle;

    public IcyDataSource(Call.Factory callFactory, String userAgent, IcyMetadataListener listener) {
        super(true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        builder.header("Icy-MetaData", "1");
        if (this.userAgent != null) {
            builder.header("User-Agent", this.userAgent);
        }
        this.response = this.callFactory.newCall(builder.build()).execute();
        if (!this.response.isSuccessful()) {
            int code = this.response.code();
            closeResponse();
            throw new IOException("Unexpected response code: " + code);
        }
        this.inputStream = this.response.body().byteStream();
        String metaint = this.response.header("icy-metaint");
        this.metadataInterval = metaint != null ? Integer.parseInt(metaint.trim()) : 0;
        this.bytesUntilMetadata = this.metadataInterval;
        this.opened = true;
        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (this.metadataInterval > 0 && this.bytesUntilMetadata == 0) {
            // A block cut off by the end of the stream ends the input
            if (!readMetadata()) {
                return C.RESULT_END_OF_INPUT;
            }
            this.bytesUntilMetadata = this.metadataInterval;
        }
        // Never reads past the next metadata block, which the following call strips
        int toRead = this.metadataInterval > 0 ? Math.min(length, this.bytesUntilMetadata) : length;
        int read = this.inputStream.read(buffer, offset, toRead);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (this.metadataInterval > 0) {
            this.bytesUntilMetadata -= read;
        }
        bytesTransferred(read);
        return read;
    }

    /**
     * Reads one metadata block whole, however the stream splits it: a length byte counting
     * 16-byte units, then the block. Returns false at the end of the stream.
     */
    private boolean readMetadata() throws IOException {
        int units = this.inputStream.read();
        if (units == -1) {
            return false;
        }
        byte[] block = new byte[units * 16];
        int done = 0;
        while (done < block.length) {
            int read = this.inputStream.read(block, done, block.length - done);
            if (read == -1) {
                return false;
            }
            done += read;
        }
        if (block.length > 0) {
            parseMetadata(new String(block, Charset.forName("UTF-8")));
        }
        return true;
    }

    // Reports StreamTitle='...'; when it differs from the last one; an empty title is reported too
    private void parseMetadata(String metadata) {
        int start = metadata.indexOf("StreamTitle='");
        if (start == -1) {
            return;
        }
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        if (end == -1) {
            return;
        }
        final String title = metadata.substring(start, end);
        if (title.equals(this.lastTitle)) {
            return;
        }
        this.lastTitle = title;
        if (this.listener != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIcyMetadata(new IcyMetadata(title));
                }
            });
        }
    }

    @Override
    public Uri getUri() {
        return this.response != null ? Uri.parse(this.response.request().url().toString()) : null;
    }

    /**
     * ExoPlayer strips ICY metadata itself when it sees icy-metaint here, so that header is left
     * out: the audio this source hands over has no blocks left to strip.
     */
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if (this.response == null) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> headers = this.response.headers().toMultimap();
        headers.remove("icy-metaint");
        return headers;
    }

    @Override
    public void close() throws IOException {
        closeResponse();
        if (this.opened) {
            this.opened = false;
            transferEnded();
        }
    }

    private void closeResponse() {
        if (this.response != null) {
            this.response.close();
            this.response = null;
        }
        this.inputStream = null;
    }

    /** Receives each new stream title on the main thread */
    public interface IcyMetadataListener {
        void onIcyMetadata(IcyMetadata icyMetadata);
    }

    /** ICY metadata of the stream */
    public static class IcyMetadata {
        public final String streamTitle;

        public IcyMetadata(String streamTitle) {
            this.streamTitle = streamTitle;
        }
    }
}
