/*
 * Feeds IcyDataSource a prepared ICY response through an OkHttp interceptor, so no socket is
 * opened. It checks that icy-metaint is hidden from getResponseHeaders, that 3-byte reads return
 * the audio with every metadata block removed, and that titles arrive only once the main looper
 * runs.
 */
package br.com.elsatra.megahertz.player.icy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcyDataSourceTest {

    @Test
    public void audioComesOutWithoutMetadataAndTitlesReachTheMainThread() throws Exception {
        // icy-metaint 4: a 32-byte title block, an empty block, then an empty title
        byte[] bytes = ("abcd\2StreamTitle='A - B';" + new String(new char[12])
                + "efgh\0ijkl\1StreamTitle='';\0mn").getBytes("UTF-8");
        // The network hands over 5 bytes at a time, so the title block comes in pieces
        ByteArrayInputStream network = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Caps every read at 5 bytes, so readMetadata has to loop to collect the 32-byte
                // block.
                return super.read(b, off, Math.min(len, 5));
            }
        };
        // The interceptor answers without calling chain.proceed, so the request never leaves the
        // process.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").header("icy-metaint", "4")
                .body(ResponseBody.create(MediaType.get("audio/wav"), bytes.length, Okio.buffer(Okio.source(network))))
                .build()).build();
        List<String> titles = new ArrayList<>();
        IcyDataSource source = new IcyDataSource(client, "test", metadata -> titles.add(metadata.streamTitle));
        source.open(new DataSpec(Uri.parse("http://station.test/app")));
        assertFalse(source.getResponseHeaders().containsKey("icy-metaint"));
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // With metaint 4 the reads give "abc", "d", then strip the 32-byte block, then "efg", "h",
        // the empty block, "ijk", "l", the 16-byte block, then "mn" and the end of input.
        byte[] buffer = new byte[3];
        for (int read; (read = source.read(buffer, 0, 3)) != C.RESULT_END_OF_INPUT; ) {
            audio.write(buffer, 0, read);
        }
        source.close();
        assertEquals("abcdefghijklmn", audio.toString("UTF-8"));
        // Still empty here because parseMetadata only posts titles to the main handler.
        assertTrue(titles.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The empty title counts as new because it differs from "A - B".
        assertEquals(Arrays.asList("A - B", ""), titles);
    }
}
