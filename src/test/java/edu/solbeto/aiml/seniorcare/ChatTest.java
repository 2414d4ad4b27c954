/*
 * Runs the chat screen against a server started once for the class with an empty user list,
 * feeding Robolectric's AudioRecord a scripted microphone. One test records a loud tone, waits for
 * the user's text and the reply to appear, then reopens the screen to see both rows return as
 * history. Another records silence and checks the button returns to its idle label with no row
 * added. A third drives ChatAdapter alone, binding a row before the one above it.
 */
package edu.solbeto.aiml.seniorcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import edu.solbeto.aiml.seniorcare.screen.chat.ChatAdapter;
import edu.solbeto.aiml.seniorcare.screen.chat.ChatMessage;
import edu.solbeto.aiml.seniorcare.screen.chat.chat;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test of the class, and stopServer shuts it down after the last
        // one.
        server = AppRunner.startServer("[]");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void clearMicrophone() {
        // The scripted source is removed after each test, so the next test starts without one.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone: a loud tone for the given milliseconds after the first read, then silence. */
    private static void microphone(long loudMillis) {
        // The one-element array lets the anonymous source set the start time. The clock starts at
        // the first read, not when the source is installed.
        long[] start = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (start[0] == 0) start[0] = System.currentTimeMillis();
                boolean loud = System.currentTimeMillis() - start[0] < loudMillis;
                // Writes 16-bit samples two bytes at a time. i / 40 flips every 40 bytes (20
                // samples), so bytes 0 to 39 hold +12000 and bytes 40 to 79 hold -12000, a square
                // wave.
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (loud ? ((i / 40) % 2 == 0 ? 12000 : -12000) : 0);
                    // Low byte first: 12000 is 0x2EE0, stored as 0xE0 then 0x2E.
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    // Sleeping size / 32 ms paces reads at 32 bytes per millisecond; a 3200-byte
                    // read takes 100 ms, so the loud period lasts in real time.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static ActivityController<chat> openChat(String androidId) {
        return AppRunner.launch(chat.class, androidId);
    }

    @Test
    public void loudRecordingIsAnsweredAndKeptInHistory() throws Exception {
        // The user's text and the reply make the two rows. Row 0, the user's, must be laid out
        // right to left.
        ActivityController<chat> controller = openChat(AppRunner.DEVICE);
        RecyclerView rows = controller.get().findViewById(R.id.recyclerView);
        microphone(2000);
        controller.get().findViewById(R.id.micButton).performClick();
        AppRunner.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 3000);
        assertEquals(View.LAYOUT_DIRECTION_RTL, rows.getLayoutManager().findViewByPosition(0).getLayoutDirection());
        // The whole lifecycle is ended, so the reopened screen is the only one subscribed and
        // bound.
        controller.pause().stop().destroy();

        // A new screen for the same device must get both rows back from the server's history.
        ActivityController<chat> again = openChat(AppRunner.DEVICE);
        RecyclerView history = again.get().findViewById(R.id.recyclerView);
        AppRunner.waitFor(() -> history.getAdapter().getItemCount() == 2);
    }

    @Test
    public void quietRecordingResetsTheButtonAndSendsNothing() throws Exception {
        // A device id of its own keeps this test's history apart from that of AppRunner.DEVICE.
        ActivityController<chat> controller = openChat("device-3");
        Button mic = controller.get().findViewById(R.id.micButton);
        RecyclerView rows = controller.get().findViewById(R.id.recyclerView);
        // The sleep and the idle let any history arrive first, so the row count taken next is the
        // baseline.
        Thread.sleep(1000);
        AppRunner.waitFor(() -> true);
        int shown = rows.getAdapter().getItemCount();
        microphone(0);
        mic.performClick();
        // The recording label is set within the click itself.
        assertTrue(mic.getText().toString(), mic.getText().toString().contains("듣는"));
        AppRunner.waitFor(() -> mic.getText().toString().equals("말하기"));
        // After the label resets, more time passes so a late row would show before the counts are
        // compared.
        Thread.sleep(500);
        AppRunner.waitFor(() -> true);
        assertEquals(shown, rows.getAdapter().getItemCount());
    }

    /** Scrolling up binds a row before the one above it; its bubble still follows that row's sender. */
    @Test
    public void followUpBubbleFollowsThePreviousMessageWhateverTheBindOrder() {
        ChatAdapter adapter = new ChatAdapter(Arrays.asList(new ChatMessage("안녕", "오후 1시 00분", true), new ChatMessage("하세요", "오후 1시 00분", true)));
        ChatAdapter.ChatViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(R.drawable.my_message_background, shadowOf(row.itemView.findViewById(R.id.chat_message).getBackground()).getCreatedFromResId());
    }
}
