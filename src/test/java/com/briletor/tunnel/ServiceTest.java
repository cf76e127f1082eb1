/*
 * JUnit tests of the session lifecycle: start, login progress, immediate login, stop and restart,
 * automatic login, argument checks, and the system info, version, domain and comment getters. The
 * login state is read through status(), which also asserts that the query itself succeeded. Each
 * test leaves the service stopped with no callback set. Before any test in this class has called
 * Start, the status must be UNKNOWN.
 */
package com.briletor.tunnel;

import static com.briletor.tunnel.pgJniTunnel.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceTest {
    private final Events events = new Events();

    private static int status() {
        OutStatus out = new OutStatus();
        assertEquals(PG_TUNNEL_ERROR_OK, StatusGet(PG_TUNNEL_GET_STA_LOGIN, out));
        return out.iStatus;
    }

    @BeforeAll
    static void unknownBeforeFirstStart() {
        assertEquals(PG_TUNNEL_STA_LOGIN_UNKNOWN, status());
    }

    @AfterEach
    void stop() {
        Stop();
        // Clearing the callback keeps later tests' events from reaching this test's recorder.
        CallbackSet(null);
    }

    @Test
    void loginNowThenStop() throws Exception {
        CallbackSet(events);
        assertEquals(PG_TUNNEL_ERROR_OK, SetCfgParam("server=local&user=alice&pass=x"));
        assertEquals(PG_TUNNEL_ERROR_OK, Start("App", "2.1"));
        // Right after Start the login is still in progress, so the status lies between CONFIG and
        // INITNODE; a second Start while the service is open returns OPENED.
        int step = status();
        assertTrue(step >= PG_TUNNEL_STA_LOGIN_CONFIG && step <= PG_TUNNEL_STA_LOGIN_INITNODE, "progress " + step);
        assertEquals(PG_TUNNEL_ERROR_OPENED, Start("App", "2.1"));

        // LOGIN_NOW completes the login before it returns: the status is SUCCESS at once, and a
        // LOGIN event carries the user name.
        assertEquals(PG_TUNNEL_ERROR_OK, Control(PG_TUNNEL_CONTROL_LOGIN_NOW, ""));
        assertEquals(PG_TUNNEL_STA_LOGIN_SUCCESS, status());
        assertEquals("alice", events.next(PG_TUNNEL_EVENT_LOGIN));
        OutSelf self = new OutSelf();
        assertEquals(PG_TUNNEL_ERROR_OK, SelfGet(self));
        assertEquals("alice", self.sSelf);

        // Stop raises LOGOUT with the user and then EXIT with an empty argument, leaves the status
        // LOGOUTED, and makes Control return BADSTATUS.
        Stop();
        assertEquals("alice", events.next(PG_TUNNEL_EVENT_LOGOUT));
        assertEquals("", events.next(PG_TUNNEL_EVENT_EXIT));
        assertEquals(PG_TUNNEL_STA_LOGIN_LOGOUTED, status());
        assertEquals(PG_TUNNEL_ERROR_NOLOGIN, SelfGet(self));
        assertEquals(PG_TUNNEL_ERROR_BADSTATUS, Control(PG_TUNNEL_CONTROL_LOGIN_NOW, ""));
    }

    @Test
    void logsInByItselfButNotFromAnEarlierStart() throws Exception {
        SetCfgParam("user=bob");
        assertEquals(PG_TUNNEL_ERROR_OK, Start("App", "1"));
        // Stopping at 600 ms leaves the first Start's automatic login still pending, so that login
        // must not carry over to the restarted session.
        Thread.sleep(600);
        Stop();
        assertEquals(PG_TUNNEL_ERROR_OK, Start("App", "1"));
        Thread.sleep(700); // the first Start's wait has ended, the second's has not
        assertNotEquals(PG_TUNNEL_STA_LOGIN_SUCCESS, status());
        // Polls up to 30 times at 100 ms intervals for the second Start's own automatic login.
        for (int i = 0; i < 30 && status() != PG_TUNNEL_STA_LOGIN_SUCCESS; i++) Thread.sleep(100);
        assertEquals(PG_TUNNEL_STA_LOGIN_SUCCESS, status());
    }

    @Test
    void loginWithoutUserFails() {
        SetCfgParam("server=local");
        Start("App", "1");
        // A null argument is accepted and the call returns OK, but with no user configured the
        // status becomes BADUSER.
        assertEquals(PG_TUNNEL_ERROR_OK, Control(PG_TUNNEL_CONTROL_LOGIN_NOW, null));
        assertEquals(PG_TUNNEL_STA_LOGIN_BADUSER, status());
    }

    @Test
    void badParameters() {
        // These checks run before Start, so argument checks apply even with no session; Control is
        // tried only after Start, where code 7 is rejected.
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, Start("", "1"));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, SetCfgParam(null));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, StatusGet(1, new OutStatus()));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, StatusGet(PG_TUNNEL_GET_STA_LOGIN, null));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, SelfGet(null));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, VersionGet(null));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, DomainSet(null));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, CommentGet(null));
        Start("App", "1");
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, Control(7, ""));
    }

    @Test
    void sysInfoAndVersion() {
        OutSysInfo info = new OutSysInfo();
        // A null argument returns a default that starts with the os.name property; a non-empty
        // argument replaces it, and an empty one leaves the last value in place.
        assertEquals(PG_TUNNEL_ERROR_OK, SysInfo(null, info));
        assertTrue(info.SysInfo.startsWith(System.getProperty("os.name")), info.SysInfo);
        assertEquals(PG_TUNNEL_ERROR_OK, SysInfo("board=test", info));
        assertEquals(PG_TUNNEL_ERROR_OK, SysInfo("", info));
        assertEquals("board=test", info.SysInfo);

        Start("Viewer", "3.4");
        OutVersion version = new OutVersion();
        // The version string ends with a space and the name and version given to Start, joined by
        // a slash.
        assertEquals(PG_TUNNEL_ERROR_OK, VersionGet(version));
        assertTrue(version.sVersion.endsWith(" Viewer/3.4"), version.sVersion);
    }

    @Test
    void domainAndComment() {
        OutDomain domain = new OutDomain();
        OutComment comment = new OutComment();
        // Setting null first proves that DomainGet writes an empty string when no domain has been
        // set.
        domain.sDomain = null;
        assertEquals(PG_TUNNEL_ERROR_OK, DomainGet(domain));
        assertEquals("", domain.sDomain);
        DomainSet("tunnel.example");
        CommentSet("desk");
        assertEquals(PG_TUNNEL_ERROR_OK, DomainGet(domain));
        assertEquals(PG_TUNNEL_ERROR_OK, CommentGet(comment));
        assertEquals("tunnel.example desk", domain.sDomain + " " + comment.sComment);
    }
}
