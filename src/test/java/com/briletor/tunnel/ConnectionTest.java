/*
 * JUnit tests of the forwarding API, each starting from a fresh session logged in as carol and
 * stopped afterwards. They drive adding, querying and deleting forwards, local connections and
 * channel modes, peer info parsed from tunnel data, server push and peer-forward status. They also
 * check the error codes returned for bad arguments and after Stop. Event arguments are read from
 * an Events recorder in the order the library delivered them.
 */
package com.briletor.tunnel;

import static com.briletor.tunnel.pgJniTunnel.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.locks.LockSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionTest {
    /**
     * JUnit makes a new instance per test method by default, so each test gets an empty recorder.
     */
    private final Events events = new Events();

    @BeforeEach
    void login() {
        // The callback is installed before Start and login so the login and every later event of
        // this test reach this recorder.
        CallbackSet(events);
        SetCfgParam("user=carol");
        Start("App", "1");
        // Logging in immediately puts every test in a logged-in state; after Stop the same calls
        // return NOLOGIN.
        assertEquals(PG_TUNNEL_ERROR_OK, Control(PG_TUNNEL_CONTROL_LOGIN_NOW, ""));
    }

    @AfterEach
    void stop() {
        Stop();
    }

    private static Socket connect(String addr) throws IOException {
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(addr.substring(addr.indexOf(':') + 1)));
        socket.setSoTimeout(3000);
        return socket;
    }

    /**
     * Asserts the add succeeded and returns the client address the library wrote into out, which
     * is what tests connect to and later delete by.
     */
    private static String add(String peer, int encrypt, String listenAddr) {
        OutClientAddr out = new OutClientAddr();
        assertEquals(PG_TUNNEL_ERROR_OK, ConnectAdd(peer, "", 0, encrypt, listenAddr, "", out));
        return out.sClientAddr;
    }

    @Test
    void forwardsBytesToThePeerService() throws Exception {
        // Port 0 asks the system for a free loopback port, so listen is a real address with a
        // listener behind it.
        try (ServerSocket service = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String listen = "127.0.0.1:" + service.getLocalPort(), client = add("peer1", 0, listen);
            String arg = "peer=peer1&client=" + client;
            // CONNECT_ADD arrives as soon as the forward is added, before any client connects,
            // naming the peer and client address.
            assertEquals(arg, events.next(PG_TUNNEL_EVENT_CONNECT_ADD));
            // The resources open in this order on purpose: accept blocks until the tunnel connects
            // onward, which only happens once a client has connected to the forward.
            try (Socket in = connect(client); Socket peer = service.accept()) {
                in.getOutputStream().write("ping".getBytes());
                // readNBytes waits for all four bytes, so data delivered in pieces still compares
                // as a whole word.
                assertEquals("ping", new String(peer.getInputStream().readNBytes(4)));
                peer.getOutputStream().write("pong".getBytes());
                assertEquals("pong", new String(in.getInputStream().readNBytes(4)));
                // CONNECT_UP is checked after data has flowed both ways; next skips any other
                // events queued before it.
                assertEquals(arg, events.next(PG_TUNNEL_EVENT_CONNECT_UP));
            }
            // Closing both sockets at the end of the try ends the session and must raise
            // CONNECT_DOWN with the same argument.
            assertEquals(arg, events.next(PG_TUNNEL_EVENT_CONNECT_DOWN));

            OutClientAddr query = new OutClientAddr();
            // The forward outlives the closed session: querying by peer and listen address still
            // returns the same client address, and adding the same pair again gives EXIST.
            assertEquals(PG_TUNNEL_ERROR_OK, ConnectQuery("peer1", 0, 0, listen, query));
            assertEquals(client, query.sClientAddr);
            assertEquals(PG_TUNNEL_ERROR_EXIST, ConnectAdd("peer1", "", 0, 0, listen, "", query));
            // After the delete, a second delete and a query both report NOEXIST, and the local
            // port no longer accepts connections.
            assertEquals(PG_TUNNEL_ERROR_OK, ConnectDelete("peer1", "", 0, 0, listen, client));
            assertEquals(arg, events.next(PG_TUNNEL_EVENT_CONNECT_DELETE));
            assertEquals(PG_TUNNEL_ERROR_NOEXIST, ConnectQuery("peer1", 0, 0, listen, query));
            assertEquals(PG_TUNNEL_ERROR_NOEXIST, ConnectDelete("peer1", "", 0, 0, listen, client));
            assertThrows(IOException.class, () -> connect(client));
        }
    }

    @Test
    void unreachableServiceIsAnError() throws Exception {
        int port;
        // The socket is closed at once, leaving a loopback port with nothing listening, so the
        // tunnel's onward connection fails.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = gone.getLocalPort();
        }
        String client = add("peer2", 0, "127.0.0.1:" + port);
        // The forward accepts the client and then closes it without data, so read returns -1
        // instead of timing out; the failure is reported as an ERROR event whose argument begins
        // with the error code.
        try (Socket in = connect(client)) {
            assertEquals(-1, in.getInputStream().read());
        }
        assertEquals("error=" + PG_TUNNEL_EVENT_ERROR_SOCKET_CONNECT + "&peer=peer2&client=" + client,
                events.next(PG_TUNNEL_EVENT_ERROR));
    }

    @Test
    void localConnectionsAndChannels() {
        // Forward "b" is added with 1 in the encrypt slot, which ConnectEnum reports back in
        // iEncrypt.
        String first = add("a", 0, "127.0.0.1:7001"), second = add("b", 1, "127.0.0.1:7002");
        assertEquals(PG_TUNNEL_ERROR_OK, ChannelSet("a", PG_TUNNEL_CHANNEL_RELAY, ""));
        assertEquals(PG_TUNNEL_ERROR_OK, ChannelSet("b", PG_TUNNEL_CHANNEL_P2P, ""));
        OutConnectInfo info = new OutConnectInfo();
        // ConnectEnum indexes connections in the order they were added, so index 1 is "b" and
        // index 2 lies past the end and gives NOEXIST.
        assertEquals(PG_TUNNEL_ERROR_OK, ConnectEnum(1, info));
        assertEquals("b " + PG_TUNNEL_CNNT_P2P + " 1 127.0.0.1:7002 " + second,
                info.sPeerID + " " + info.iType + " " + info.iEncrypt + " " + info.sListenAddr + " " + info.sClientAddr);
        assertEquals(PG_TUNNEL_ERROR_OK, ConnectLocalQuery("a", info));
        // A RELAY channel shows as RelayForward; setting AUTO again below returns "a" to
        // CNNT_Local.
        assertEquals(PG_TUNNEL_CNNT_RelayForward, info.iType);
        ChannelSet("a", PG_TUNNEL_CHANNEL_AUTO, "");
        assertEquals(PG_TUNNEL_ERROR_OK, ConnectEnum(0, info));
        assertEquals(PG_TUNNEL_CNNT_Local, info.iType);
        assertEquals(PG_TUNNEL_ERROR_NOEXIST, ConnectEnum(2, info));

        // After "a" is removed, later entries shift down, so index 0 then holds "b".
        assertEquals(PG_TUNNEL_ERROR_OK, ConnectLocalDelete("a", first));
        assertEquals(PG_TUNNEL_ERROR_NOEXIST, ConnectLocalDelete("a", first));
        assertEquals(PG_TUNNEL_ERROR_NOEXIST, ConnectLocalQuery("a", info));
        assertEquals(PG_TUNNEL_ERROR_OK, ConnectEnum(0, info));
        assertEquals("b", info.sPeerID);
    }

    @Test
    void peerInfoFromTunnelData() {
        OutPeerInfo info = new OutPeerInfo();
        // No tunnel data has been set for "p" yet, so there is no peer info.
        assertEquals(PG_TUNNEL_ERROR_NOEXIST, PeerInfoGet("p", info));
        TunnelSet("p", "m1[local]=127.0.0.1:5000&m1[remote]=127.0.0.2:6000&m0[remote]=127.0.0.2:7000");
        assertEquals(PG_TUNNEL_ERROR_OK, PeerInfoGet("p", info));
        assertEquals("p 127.0.0.1 127.0.0.2 127.0.0.1:5000 127.0.0.2:6000 127.0.0.2:7000",
                String.join(" ", info.sPeerID, info.sAddrLocal, info.sAddrRemote,
                        info.sTunnelLocal, info.sTunnelRemote, info.sPrivateRemote));
        // With the data above the type is IPV4_Private.
        assertEquals(PG_TUNNEL_CNNT_IPV4_Private, info.iType);
        // With both m1 addresses on one host and no m0 entry, the type becomes IPV4_Pub; the keys
        // are given here in the other order.
        TunnelSet("p", "m1[remote]=127.0.0.1:6000&m1[local]=127.0.0.1:5000");
        assertEquals(PG_TUNNEL_ERROR_OK, PeerInfoGet("p", info));
        assertEquals(PG_TUNNEL_CNNT_IPV4_Pub, info.iType);
    }

    @Test
    void extensionPushAndPeerForwarding() throws Exception {
        OutData data = new OutData();
        // UserExtend echoes the request into data and also queues it as a server push, raising
        // SERVER_PUSH with the same text.
        assertEquals(PG_TUNNEL_ERROR_OK, UserExtend("hello", data, 100));
        assertEquals("hello", data.sData);
        assertEquals("hello", events.next(PG_TUNNEL_EVENT_SERVER_PUSH));
        OutData push = new OutData();
        // A wait of 0 takes the queued push; once the queue is drained, a wait of 50 returns
        // TIMEOUT.
        assertEquals(PG_TUNNEL_ERROR_OK, PushGet(push, 0));
        assertEquals("hello", push.sData);
        assertEquals(PG_TUNNEL_ERROR_TIMEOUT, PushGet(push, 50));
        // A push made about 200 ms later from another thread must wake the PushGet below that is
        // already waiting.
        new Thread(() -> {
            LockSupport.parkNanos(200_000_000);
            UserExtend("later", new OutData(), 0);
        }).start();
        assertEquals(PG_TUNNEL_ERROR_OK, PushGet(push, 3000));
        assertEquals("later", push.sData);
        int r = PG_TUNNEL_ERROR_OK;
        // Pushes are no longer read, so the queue fills; the loop stops at the first non-OK
        // result, which must be NOSPACE within 100 calls.
        for (int i = 0; i < 100 && r == PG_TUNNEL_ERROR_OK; i++) r = UserExtend("n" + i, data, 0);
        assertEquals(PG_TUNNEL_ERROR_NOSPACE, r);

        // IDLE twice and then USED must give exactly one IDLE and one USED status event, so
        // repeating the current status raises no event.
        assertEquals(PG_TUNNEL_ERROR_OK, PeerFwdCfg(PG_TUNNEL_PEER_FWD_STA_IDLE, 0, 0, 0, ""));
        assertEquals(PG_TUNNEL_ERROR_OK, PeerFwdCfg(PG_TUNNEL_PEER_FWD_STA_IDLE, 0, 0, 0, ""));
        assertEquals(PG_TUNNEL_ERROR_OK, PeerFwdCfg(PG_TUNNEL_PEER_FWD_STA_USED, 0, 0, 0, ""));
        assertEquals("" + PG_TUNNEL_PEER_FWD_STA_IDLE, events.next(PG_TUNNEL_EVENT_PEER_FWD_STATUS));
        assertEquals("" + PG_TUNNEL_PEER_FWD_STA_USED, events.next(PG_TUNNEL_EVENT_PEER_FWD_STATUS));
    }

    @Test
    void badParametersAndStoppedService() {
        OutClientAddr out = new OutClientAddr();
        // A null listen address, a host without a port and port 0 are all rejected; the third
        // assertEquals argument labels whichever case fails.
        for (String bad : new String[] {null, "nohost", "127.0.0.1:0"})
            assertEquals(PG_TUNNEL_ERROR_BADPARAM, ConnectAdd("p", "", 0, 0, bad, "", out), bad);
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, ConnectAdd("p", "", 0, 0, "127.0.0.1:80", "", null));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, ChannelSet("p", 3, ""));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, PeerFwdCfg(4, 0, 0, 0, ""));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, PushGet(null, 0));

        // Stop closes the listener of an added forward, and every call that needs a session then
        // returns NOLOGIN; the AfterEach Stop then runs on an already stopped service.
        String client = add("p", 0, "127.0.0.1:80");
        Stop();
        assertThrows(IOException.class, () -> connect(client));
        assertEquals(PG_TUNNEL_ERROR_NOLOGIN, ConnectAdd("p", "", 0, 0, "127.0.0.1:80", "", out));
        assertEquals(PG_TUNNEL_ERROR_NOLOGIN, ConnectEnum(0, new OutConnectInfo()));
        assertEquals(PG_TUNNEL_ERROR_NOLOGIN, UserExtend("x", new OutData(), 0));
        assertEquals(PG_TUNNEL_ERROR_NOLOGIN, PeerFwdCfg(PG_TUNNEL_PEER_FWD_STA_IDLE, 0, 0, 0, ""));
    }
}
