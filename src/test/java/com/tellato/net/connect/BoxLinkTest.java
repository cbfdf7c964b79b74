package com.tellato.net.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.tellato.hometv.GuideCustomActivity;
import com.tellato.hometv.VLCApplication;
import com.tellato.net.state.PreferencesVisiter;
import com.tellato.program.Program;
import com.tellato.program.ShortEPG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SetTopBox;

/** The box link as VLCApplication joins it: NetConnect, ProgramReceiver, the relay to NetSubject's observers. */
@RunWith(RobolectricTestRunner.class)
public class BoxLinkTest {
    private SetTopBox box;
    /** what of each message the observer got; all on the main thread. */
    private final List<Integer> seen = new ArrayList<Integer>();
    /**
     * Once true it stays true for the rest of the test, so a single off-thread call fails the
     * final assertFalse.
     */
    private boolean offMainThread;

    @Before
    public void connectToBox() throws Exception {
        box = new SetTopBox();
        // Programs 5 and 9 have type 0 and program 12 has type 1. The first test expects 0 to land
        // in TYPE_TV, with News first, and 1 to land in TYPE_RADIO.
        box.addProgram(5, 0, true, false, false, true, "News");
        box.addProgram(9, 0, false, true, true, false, "Sport");
        box.addProgram(12, 1, false, false, false, false, "Radio 1");
        box.setCurrentProgram(9);
        box.setVolume(42);
        box.setRatio(2);
        // The first test expects this text split at the semicolon into the EPG time and the EPG
        // name.
        box.setShortEpg("20:30:00;Evening news");
        ((VLCApplication) RuntimeEnvironment.getApplication()).getNetSubject().attach(new NetHandlerInterface() {
            @Override
            public void handleLocalMsg(Message msg) {
                offMainThread |= Looper.myLooper() != Looper.getMainLooper();
                seen.add(msg.what);
            }

            @Override
            public void handleMsg(Message msg) {
            }
        });
        // ProgramReceiver is one for the process: clear what an earlier test's box left in it
        ProgramStorage storage = ProgramReceiver.instance().getProgramStorage();
        // With ratio 0 and an empty short EPG, the first test's wait, for ratio 2 and a non-empty
        // EPG, can only be met by this test's replies.
        storage.setShortEpg(new ShortEPG());
        storage.setRatio(0);
        storage.setCurrentProgramId(0);
        PreferencesVisiter.getVisiter().setPreferServerIp("127.0.0.1");
        NetConnect.getInstance().connect();
    }

    @After
    public void stopBox() throws Exception {
        box.stop();
    }

    /**
     * Tries for at most 200 rounds of 50 ms, about 10 s, and then returns without failing, so the
     * assertions that follow report a timeout. Idling the main looper each round runs the messages
     * posted to it, which Robolectric's paused main looper does not run by itself.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void connectingBringsTheBoxStateToStorageAndObservers() throws Exception {
        ProgramStorage storage = ProgramReceiver.instance().getProgramStorage();
        // Ratio and EPG are part of the wait because their replies come after the volume reply.
        waitFor(() -> seen.contains(ProgramReceiver.MSG_GET_VOLUM) && storage.getRatio() == 2 && !storage.getShortEPG().isEmpty());

        assertTrue(seen.contains(ProgramReceiver.PROGRAM_REFRESH));
        // False means every relay reached the observer on the main looper.
        assertFalse(offMainThread);
        // frame 6: id, type, fav, lock and name land in their fields (scrambled and skip sit between them)
        List<Program> tv = storage.getProgramByType(ProgramStorage.TYPE_TV);
        assertEquals(2, tv.size());
        assertEquals(5, tv.get(0).getId());
        assertEquals("News", tv.get(0).getName());
        // News and Sport differ in all four flags, so a field read from the wrong offset would
        // flip one of these checks.
        assertFalse(tv.get(0).isFavor() || tv.get(0).isLock());
        assertTrue(tv.get(1).isFavor() && tv.get(1).isLock());
        assertEquals("Radio 1", storage.getProgramByType(ProgramStorage.TYPE_RADIO).get(0).getName());
        assertEquals(9, storage.getCurrentProgramId());
        // getAllInfo's requests, and the replies after the volume reply still parse
        List<Integer> asked = new ArrayList<Integer>();
        // Frames whose first byte is 9 are the short EPG polls, which can fall anywhere in the
        // list, so they are dropped and only the other requests are kept in order.
        for (byte[] frame : box.received()) {
            if (frame[0] != 9) {
                asked.add((int) frame[0]);
            }
        }
        // The order is exact; 73 comes last, and the polling test waits for it before releasing.
        assertEquals(List.of(75, 63, 61, 71, 65, 73), asked);
        assertEquals(42, storage.getVolum());
        assertEquals(2, storage.getRatio());
        assertEquals("20:30:00", storage.getShortEPG().getPEpgTime());
        assertEquals("Evening news", storage.getShortEPG().getPEpgName());
        // the recordings reply (75) tells of recordings, not of a missing EPG
        assertTrue(seen.contains(ProgramReceiver.MSG_GET_PVR));
        assertFalse(seen.contains(ProgramReceiver.MSG_GET_EPG_NULL));
    }

    /**
     * Counts the short EPG polls among all frames the box has received so far.
     */
    private int shortEpgPolls() {
        int polls = 0;
        for (byte[] frame : box.received()) {
            polls += frame[0] == 9 ? 1 : 0;
        }
        return polls;
    }

    @Test
    public void shortEpgPollingRunsAgainAfterARelease() throws Exception {
        MessageSendLan sender = ((VLCApplication) RuntimeEnvironment.getApplication()).getMessageSender();
        // Waits up to 10000 ms for frame 73, the last of the requests, so the release does not
        // race the initial exchange.
        box.awaitFrame(73, 10000);
        sender.releaseGetShortEpgTask();
        // earlier tests' senders poll up to 10 s after their link: wait until no poll comes for 3 s
        int polls;
        // Leaves the loop only after a 3 s window with no new poll; polls then holds the count
        // from both ends of that window.
        do {
            polls = shortEpgPolls();
            Thread.sleep(3000);
        } while (shortEpgPolls() != polls);
        sender.startGetShortEpgTask();
        // Five seconds leaves room for at least two polls at a 2 s period, whether or not the
        // first poll comes at once.
        Thread.sleep(5000);
        assertTrue("polls every 2 s", shortEpgPolls() - polls >= 2);
    }

    /** A box of the test's own: its first frame comes in two pieces, and its link closes inside an EPG list. */
    @Test
    public void framesSplitAcrossReadsParseAndALinkCutInAListIsOpenedAgain() throws Exception {
        ProgramStorage storage = ProgramReceiver.instance().getProgramStorage();
        // Lets the box's link finish its program list first, so that later messages belong to the
        // second link.
        waitFor(() -> seen.contains(ProgramReceiver.PROGRAM_REFRESH));
        // Binds NetConnect.PORT on another loopback address, so that connect(), with the preferred
        // IP switched, reaches this socket rather than the box. Backlog 1 is enough for the one
        // link.
        try (ServerSocket other = new ServerSocket(NetConnect.PORT, 1, InetAddress.getByName("127.0.0.18"))) {
            // If no link arrives within 10 s, accept() throws SocketTimeoutException and the test
            // fails.
            other.setSoTimeout(10000);
            PreferencesVisiter.getVisiter().setPreferServerIp("127.0.0.18");
            NetConnect.getInstance().connect();
            try (Socket link = other.accept()) {
                waitFor(() -> seen.contains(101));
                // After this clear, the 101 checked at the end can only come from this link being
                // cut.
                seen.clear();
                // a list of one program in two pieces, one subtitle, then two EPG entries of which one comes
                OutputStream out = link.getOutputStream();
                out.write(new byte[] {6, 0, 0, 0});
                out.flush();
                // The pause makes it likely that the reader gets these four bytes in a read of
                // their own before the rest arrives.
                Thread.sleep(300);
                out.write(new byte[] {1, 13, 0, 0, 0, 7, 0, 0, 0, 0, 0, 'N', 'e', 'w', 's'});
                out.write(new byte[] {65, 6, 1, 'D', 'u', 't', 'c', 'h'});
                // The try-with-resources closes the socket right after this, cutting the link
                // inside the EPG list.
                out.write(new byte[] {12, 2, 5, '2', '0', ':', '0', '0'});
            }
            waitFor(() -> seen.contains(101));
        }
        List<Program> tv = storage.getProgramByType(ProgramStorage.TYPE_TV);
        assertEquals(1, tv.size());
        assertEquals("News", tv.get(0).getName());
        assertEquals(List.of("Dutch"), storage.getSubTitleList());
        assertTrue("the cut link is opened again", seen.contains(101));
    }

    @Test
    public void lostLinkTellsTheScreensAndReconnects() throws Exception {
        // A set-up GuideCustomActivity is what writes the "Connect Disconnect" log that this test
        // looks for.
        Robolectric.buildActivity(GuideCustomActivity.class).setup();
        waitFor(() -> seen.contains(ProgramReceiver.PROGRAM_REFRESH));
        seen.clear();
        // Ends the app's link from the box's side.
        box.dropClients();
        // Waits for 101, then for a PROGRAM_REFRESH that comes after it, which shows that the new
        // link parsed frame 6.
        waitFor(() -> seen.contains(101) && seen.lastIndexOf(ProgramReceiver.PROGRAM_REFRESH) > seen.indexOf(101));

        assertTrue(seen.contains(101));
        assertTrue("the screen heard it", ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("Connect Disconnect")));
        assertTrue("frame 6 again on the new link", seen.lastIndexOf(ProgramReceiver.PROGRAM_REFRESH) > seen.indexOf(101));
        // The first link plus the reconnect, which went back to the same box.
        assertEquals(2, box.connections());
        assertFalse(offMainThread);
    }
}
