/*
 * Starts a client against a bare server socket that plays the gateway. The test fills the login
 * form, reads the login packet off the socket, checks the progress timer's redraws and their stop,
 * then closes the link and checks that the reader thread stops using CPU. Nothing is answered, so
 * only the client's side of the login is tested.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.Packet2;

public class ClientStartTest {

    @Test
    public void startShowsLoginFormAndSubmitSendsLoginPacketWithProgress() throws Exception {
        // Binds port 25 on loopback itself, so the test can read the client's raw packets.
        ServerSocket gateway = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"));
        try {
            ClientState midlet = MidpTestSupport.startClient();
            Settings canvas = midlet.canvas;
            assertSame(canvas, Display.getDisplay(midlet).getCurrent());
            assertEquals(15, Settings.currentScreen);
            assertEquals(2, canvas.form.fieldCount());
            assertTrue(canvas.lines().contains(StringTable.text(173)));

            canvas.form.row(0).value = "alice";
            canvas.form.row(1).value = "Secret";
            // Selection 2 is the entry after the two form rows, and firing it submits the login.
            canvas.selection = 2;
            canvas.fire();
            assertTrue(canvas.progressShown());

            // accept gives up after 10 seconds if the client never connects.
            gateway.setSoTimeout(10000);
            Socket s = gateway.accept();
            Packet2 login = new Packet2();
            login.readFrom(new DataInputStream(s.getInputStream()));
            assertEquals(200, login.type);
            assertEquals("alice", login.getString((short) 5));
            assertEquals(0, login.getInt((short) 16).intValue());
            // The login carries a request id above 0, set through setId before it is sent.
            assertTrue(login.getId() > 0);

            // while the login is under way the progress indicator is redrawn every 500 ms
            final Settings shown = canvas;
            assertTrue(MidpTestSupport.waitFor(new MidpTestSupport.Condition() {
                public boolean holds() {
                    return shown.progressFrame >= 3;
                }
            }, 5));
            // Once the progress is hidden, the frame count must stay the same for over a second,
            // which shows the timer has stopped.
            canvas.hideProgress();
            int frame = canvas.progressFrame;
            Thread.sleep(1200);
            assertEquals(frame, canvas.progressFrame);

            // the gateway closes the link before it answers: the reader stops reading it
            s.close();
            Thread.sleep(300);
            // getThreadCpuTime is in nanoseconds, so the check allows under 0.3 s of CPU across a
            // full second for all GatewayConnection threads, which fails if the reader keeps
            // looping on the closed socket.
            long cpu = readerCpuTime();
            Thread.sleep(1000);
            assertTrue(readerCpuTime() - cpu < 300000000L);
        } finally {
            // Closing the socket frees the port even when an assertion fails.
            gateway.close();
        }
    }

    private static long readerCpuTime() {
        long sum = 0;
        Iterator threads = Thread.getAllStackTraces().keySet().iterator();
        while (threads.hasNext()) {
            Thread t = (Thread) threads.next();
            if (t instanceof GatewayConnection) {
                sum += ManagementFactory.getThreadMXBean().getThreadCpuTime(t.getId());
            }
        }
        return sum;
    }
}
