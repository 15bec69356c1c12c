/*
 * Robolectric tests of the SDK in server mode, against a ContentServer started for each test.
 * Three base URLs come from it: found is its /tw/ path, missing is a path it answers with 404, and
 * refused points at a port where nothing listens. receive sets both servers and RealUrl in
 * Static_Var, plays a sound with group 4 and type 0, and launches a fresh SDK, so each call starts
 * from the TW server.
 */
package com.priberio.mit2globaldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.priberio.mit2jni.Microphone;
import com.priberio.mit2jni.SoundMaker;
import com.priberio.rsmit.RSMIT2;
import com.priberio.server.ContentServer;
import com.priberio.settings.Static_Var;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {

    private HttpServer server;
    private String found;       // answers getData.php
    private String missing;     // answers 404
    private String refused;     // nothing listens

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so a server already on 8080 does not clash.
        server = ContentServer.start(0);
        String base = "http://localhost:" + server.getAddress().getPort();
        found = base + "/tw/";
        missing = base + "/missing";
        // Binding to port 0 finds a free port, and closing the socket at once leaves nothing
        // listening there, so connections to refused are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            refused = "http://localhost:" + free.getLocalPort() + "/";
        }
        Static_Var.isPackageNameCheck = false;
        Static_Var.isID = false;
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Static_Var is shared by all test classes, so ID mode is put back for them.
        Static_Var.isID = true;
    }

    private HashMap<String, String> receive(String tw, String cn, int id) {
        Static_Var.PribeRioUrlTW = tw;
        Static_Var.PribeRioUrlCN = cn;
        // A failing server may switch RealUrl, so each call resets it to tw.
        Static_Var.RealUrl = tw;
        ShadowAudioRecord.setSource(new Microphone(SoundMaker.samples(id, 4, 0)));
        return new RSMIT2(RuntimeEnvironment.getApplication()).receive();
    }

    @Test
    public void serverModeGivesTheContentOfTheIdOrTheServersError() {
        // The server knows 201234, so errorMessage is empty and the four content fields come back
        // with the group and type from the sound, type 0 reported as 3.
        HashMap<String, String> got = receive(found, missing, 201234);
        assertEquals("", got.get("errorMessage"));
        assertEquals("Coupon", got.get("title"));
        assertEquals("coupon", got.get("action"));
        assertEquals("10%", got.get("value1"));
        assertEquals("2026-12-31", got.get("value2"));
        assertEquals("4", got.get("group"));
        assertEquals("3", got.get("type"));

        // An id with no row gets the server's own errorMessage and empty fields.
        got = receive(found, missing, 999);
        assertEquals("Unknown ID 999", got.get("errorMessage"));
        assertEquals("", got.get("title"));
    }

    @Test
    public void aFailedServerSwapsToTheOtherOne() {
        assertEquals("Welcome", receive(missing, found, 1234).get("title"));
        // After a failure, the server that answered stays as RealUrl.
        assertEquals(found, Static_Var.RealUrl);
        assertEquals("Welcome", receive(refused, found, 1234).get("title"));
        assertEquals(found, Static_Var.RealUrl);
    }

    @Test
    public void bothServersFailingGivesTheFailure() {
        assertEquals("HTTP NOT FOUND", receive(missing, missing, 1234).get("errorMessage"));
        // A refused connection has no HTTP status, so only a non-empty message is checked.
        String message = receive(refused, refused, 1234).get("errorMessage");
        assertFalse(message.isEmpty());
    }

    @Test
    public void theLocationIsTheLastKnownOneAndStaysWhenNoneIsKnown() {
        // Launching sets the context that getLocationInfo takes its LocationManager from.
        new RSMIT2(RuntimeEnvironment.getApplication());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(25.03);
        network.setLongitude(121.56);
        // Only the network provider has a location, so getLocationInfo falls back to it after GPS
        // gives null.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        Static_Var.getLocationInfo();
        assertEquals(25.03, Static_Var.dLat, 0);
        assertEquals(121.56, Static_Var.dLng, 0);

        // With no location known, dLat and dLng keep the earlier values.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        Static_Var.getLocationInfo();
        assertEquals(25.03, Static_Var.dLat, 0);
    }
}
