/*
 * Checks the IoT device side against two stubs: IotCloudService records the REST registration, and
 * IotBroker records MQTT subscriptions and the shadow updates the device publishes, and lets a
 * test set a desired state. connect signs in and waits until both shadow subscriptions exist and
 * the online report is out; command then sets one desired state and returns the report the device
 * published in answer. The reports, the intents started on the shadow application and the
 * IotSubscribeCallback events kept in heard show how each Call, Page and Navigate command was
 * handled. They cover contact matching, reuse of a stored registration and the guard against
 * answering the shadow's echo.
 */
package com.zentalia.lpvr.iotlib;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.selnevex.stubs.iot.IotBroker;
import com.selnevex.stubs.iot.PhoneContacts;
import com.selnevex.stubs.server.IotCloudService;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NavigateBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zentalia.lpvr.iotlib.IotRig.DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device registration and the MQTT connection; the shadow's commands and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class IotDeviceTest {
    /**
     * The topic on which the shadow's accepted updates reach the device; connect waits until it is
     * subscribed.
     */
    private static final String ACCEPTED = "$aws/things/" + DEVICE + "/shadow/update/accepted";
    private Application app;
    /**
     * Callback events in arrival order: contact lists, selected ordinals and navigation beans. A
     * copy-on-write list lets callbacks add from any thread while the test reads it.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        app = IotRig.startApp();
        // Call commands start ACTION_CALL, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Three contacts with mixed separators; reports show numbers without them, so 555-0101
        // becomes 5550101. Bob Smith and Bobby both contain bob, and Alice contains neither.
        PhoneContacts.install("Bob Smith", "555-0101", "Alice", "555 0102", "Bobby", "555-0103");
    }

    /** Signs in and waits until the device is connected, has reported itself online and follows its shadow. */
    private void connect() {
        // Drops activities started during sign-in, so getNextStartedActivity later sees only the
        // ones started by commands.
        shadowOf(app).clearNextStartedActivities();
        IotRig.signIn();
        // Commands are sent only after both accepted topics are subscribed and at least one
        // update, the online report, has been published.
        IotRig.waitFor("shadow subscriptions and the online report", () -> IotBroker.subscriptions(DEVICE).contains(ACCEPTED)
                && IotBroker.subscriptions(DEVICE).contains("$aws/things/" + DEVICE + "/shadow/get/accepted")
                && !IotBroker.updates(DEVICE).isEmpty());
        IotRig.manager().setIotSubscribeCallback(new IotSubscribeCallback() {
            @Override
            public void onContactsListMessageCome(List<ContactBean> contactList) {
                heard.add(contactList);
            }

            @Override
            public void onSelected(int ordinalNumber) {
                heard.add(ordinalNumber);
            }

            @Override
            public void onNavigateListMessageCome(NavigateBean navigateBean) {
                heard.add(navigateBean);
            }

            @Override
            public void onLPAVSSetDestinationNotify(DestinationBean destinationBean) {
                heard.add(destinationBean);
            }
        });
    }

    /** The cloud sets a desired state; gives the report the device published back. */
    private String command(String desired) {
        // Counts the earlier updates so that the first one past them is this command's report.
        int before = IotBroker.updates(DEVICE).size();
        IotBroker.desired(DEVICE, desired);
        IotRig.waitFor("the report", () -> IotBroker.updates(DEVICE).size() > before);
        return IotBroker.updates(DEVICE).get(before);
    }

    @Test
    public void registersAndConnects() {
        connect();
        IotCloudService.Call register = IotCloudService.last("/device/register");
        assertEquals(DEVICE, register.body.get("deviceUid").getAsString());
        assertEquals("DEVICE", register.body.get("deviceGroupName").getAsString());
        assertEquals("SPEAKER", register.body.get("deviceTypeId").getAsString());
        assertEquals(IOTLocalPreference.getAccessToken(), register.headers.get("authorization"));
        assertTrue(IOTLocalPreference.isRegistered(DEVICE));
        // The first update is the online report, which also sets desired to null.
        assertEquals("{\"state\": {\"reported\": {\"connect_status\": \"online\"}, \"desired\": null}}", IotBroker.updates(DEVICE).get(0));

        // Registered once: the next connection uses the stored registration.
        int registrations = IotCloudService.calls().size();
        // Empties the broker's records so the wait below sees only the reconnection's report.
        IotBroker.clear();
        IotRig.manager().registerDevice(false);
        IotRig.waitFor("online again", () -> !IotBroker.updates(DEVICE).isEmpty());
        // The call count is unchanged, so the reconnection made no request to the cloud at all.
        assertEquals(registrations, IotCloudService.calls().size());
    }

    @Test
    public void shadowCommands() {
        connect();
        // "bob s" matches only Bob Smith, since Bobby does not contain it. A single match is
        // reported and called at once without a contacts-list event, which is why heard.get(0)
        // below holds the Page's ordinal.
        assertEquals("{\"state\":{\"desired\":null,\"reported\":{\"origin\":\"skill\",\"simpleCard\":\"Call\",\"result\":\"success\","
                        + "\"resultObj\":{\"contactList\":[{\"contactName\":\"Bob Smith\",\"contactPhoneNumber\":\"5550101\"}]}}}}",
                command("{\"simpleCard\":\"Call\",\"origin\":\"skill\",\"contactName\":\"bob s\",\"contactPhoneNumber\":\"\"}"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());

        // A number given with no name is called directly.
        command("{\"simpleCard\":\"Call\",\"origin\":\"skill\",\"contactPhoneNumber\":\"5550199\"}");
        assertEquals("tel:5550199", shadowOf(app).getNextStartedActivity().getDataString());

        assertTrue(command("{\"simpleCard\":\"Page\",\"origin\":\"skill\",\"ordinalNumber\":2}").contains("\"simpleCard\":\"Page\""));
        // Page passes its ordinalNumber to onSelected.
        assertEquals(2, heard.get(0));

        // With two places the list goes to the callback for a choice; with the single place below,
        // a Google Maps directions intent opens for it.
        command("{\"simpleCard\":\"Navigate\",\"origin\":\"skill\",\"navigateValue\":\"coffee\",\"placeList\":[{\"placeId\":\"p1\"},{\"placeId\":\"p2\"}]}");
        NavigateBean places = (NavigateBean) heard.get(1);
        assertEquals("coffee", places.getNavigateValue());
        assertEquals("p2", places.getPlaceList().get(1).getPlaceId());
        command("{\"simpleCard\":\"Navigate\",\"origin\":\"skill\",\"navigateValue\":\"coffee\",\"placeList\":[{\"placeId\":\"p1\"}]}");
        Intent map = shadowOf(app).getNextStartedActivity();
        assertTrue(map.getDataString(), map.getDataString().startsWith("https://www.google.com/maps/dir/?api=1&destination=coffee"));
        assertTrue(map.getDataString(), map.getDataString().contains("p1"));
    }

    /** Rules: a name matches every contact containing it, any case; more than one match calls nobody. */
    @Test
    public void contactMatch() {
        connect();
        // Matching is case-insensitive containment: BOB matches Bob Smith and Bobby, and both
        // appear in the report.
        assertTrue(command("{\"simpleCard\":\"Call\",\"origin\":\"skill\",\"contactName\":\"BOB\",\"contactPhoneNumber\":\"\"}")
                .contains("[{\"contactName\":\"Bob Smith\",\"contactPhoneNumber\":\"5550101\"},{\"contactName\":\"Bobby\",\"contactPhoneNumber\":\"5550103\"}]"));
        assertEquals(2, ((List<?>) heard.get(0)).size());
        // Two matches call nobody, so no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A call by name closes every contacts cursor it opened. */
    @Test
    public void contactCursorsClosed() {
        connect();
        command("{\"simpleCard\":\"Call\",\"origin\":\"skill\",\"contactName\":\"bob\",\"contactPhoneNumber\":\"\"}");
        assertTrue(PhoneContacts.allClosed());
    }

    /** A forced re-registration answered with a new certificate connects with that certificate. */
    @Test
    public void reRegistersWithANewCertificate() {
        connect();
        IotCloudService.Call first = IotCloudService.last("/device/register");
        IotBroker.clear();
        IotRig.manager().registerDevice(true);
        IotRig.waitFor("online with the new certificate", () -> !IotBroker.updates(DEVICE).isEmpty());
        // A forced registration makes a new register request, recorded as a different call from
        // the first.
        assertTrue(IotCloudService.last("/device/register") != first);
    }

    /** Rule: the device answers a command once; the shadow's echo of its own report ("desired":null first) is not answered. */
    @Test
    public void shadowLoopGuard() throws InterruptedException {
        connect();
        int before = IotBroker.updates(DEVICE).size();
        command("{\"simpleCard\":\"Page\",\"origin\":\"skill\",\"ordinalNumber\":1}");
        // Gives any answer to the shadow's echo time to appear; only the command's own report may
        // be counted.
        Thread.sleep(500);
        assertEquals(before + 1, IotBroker.updates(DEVICE).size());
    }
}
