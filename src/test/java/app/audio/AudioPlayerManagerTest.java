package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.await;

import android.media.AudioFormat;
import android.media.AudioTrack;

import app.multi.MultiData;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Media;

/** The one-to-many player's size rule: a packet over twice the track's buffer is skipped, or ends the link when it is sound (96). */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerManagerTest {

    @Test
    public void oversizedPacketIsSkippedUnlessItIsSound() throws Exception {
        Media media = new Media();
        int limit = 2 * AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
             Socket sender = new Socket("127.0.0.1", server.socket().getLocalPort())) {
            AudioPlayerManager.PlayerThread player =
                    AudioPlayerManager.getInstance(RuntimeEnvironment.getApplication()).new PlayerThread(server.accept());
            player.start();
            OutputStream out = sender.getOutputStream();
            out.write(new MultiData(1, 89, new byte[limit + 1]).toBytes());
            for (int i = 0; i < 3; i++) {
                out.write(new MultiData(0, 96, Media.AAC).toBytes());
            }
            await(() -> !media.played.isEmpty());
            assertArrayEquals(Media.AAC, media.played.get(0));
            assertTrue(player.isAlive());

            out.write(new MultiData(0, 96, new byte[limit + 1]).toBytes());
            player.join(5000);
            assertFalse(player.isAlive());
        }
    }
}
