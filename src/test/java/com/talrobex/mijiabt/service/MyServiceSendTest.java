/*
 * Drives MyService through MyServiceTest's fixture and checks what leaves the app. Each test
 * rewrites the Kitchen sensor's stored GsonDb, queues one ATC advertisement, starts the service
 * and waits for disk work, then inspects the result. Outgoing HTTP goes through a RequestQueue
 * whose stack records each request as "URL BODY HEADERS" and answers with whatever answer holds.
 * Responses are delivered on the main looper, which requests() idles. Notifications, SMS, log
 * lines, shared preferences and broadcast intents are read back from Robolectric shadows. setUp
 * runs base.setUp and then swaps the queue into NetworkManager, and tearDown undoes both in
 * reverse order.
 */
package com.talrobex.mijiabt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;
import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.gson.GsonAlert;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.ble.AppLog;
import app.device.db.DeviceDao;
import app.device.db.DeviceRecord;
import app.util2.NetworkManager;

/**
 * What MyService sends out when it hears a stored sensor: threshold alerts (one channel set at a
 * time, Pro bought by the test's own call; unpaid, no channel is used), ThingSpeak uploads and
 * Kustom variables. Requests go through Volley with a recording HTTP stack.
 */
@RunWith(RobolectricTestRunner.class)
public class MyServiceSendTest {
    final MyServiceTest base = new MyServiceTest();
    final App app = App.getApp();
    /** "URL BODY HEADERS" of each request the app sent. */
    final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every recorded request is answered with this body. Tests replace it before hear() when the
     * service expects a different reply, such as "1" for ThingSpeak or an active flag for
     * Pushbullet.
     */
    String answer = "{\"status\":1}";
    RequestQueue queue;

    @Before
    public void setUp() {
        base.setUp();
        AppLog.recentLogs.clear();
        // Stands in for the network, so nothing leaves the host: each request is logged into sent
        // and answered with 200 and the current answer. A null body is logged as empty, so a GET
        // is recorded as "URL", two spaces, then the header map's text.
        BaseHttpStack stack = new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws com.android.volley.AuthFailureError {
                byte[] sentBody = request.getBody();
                sent.add(request.getUrl() + " " + (sentBody == null ? "" : new String(sentBody, StandardCharsets.UTF_8)) + " " + request.getHeaders());
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                return new HttpResponse(200, Collections.<Header>emptyList(), body.length, new ByteArrayInputStream(body));
            }
        };
        // Uses one network thread and delivers through a main-looper Handler. Response listeners
        // therefore run only when a test idles the main looper.
        queue = new RequestQueue(new NoCache(), new BasicNetwork(stack), 1, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
        queue.start();
        // Puts the recording queue into the NetworkManager singleton so the service's requests go
        // through it.
        NetworkManager.getInstance(app).requestQueue = queue;
    }

    @After
    public void tearDown() throws Exception {
        queue.stop();
        // Clearing the singleton makes the next test's getInstance build a new manager rather than
        // keep this test's stopped queue.
        NetworkManager.instance = null;
        base.tearDown();
    }

    /** An alert for temperatures above 20 °C. */
    static void above20(GsonAlert alert) {
        // With temp_max at 20, the 21.5 °C that hear() feeds in is above the limit, so every
        // channel set up this way has an alert to send.
        alert.enable = true;
        alert.enable_temp = true;
        alert.temp_max = 20;
    }

    /** The Kitchen sensor's settings stored as given, then the sensor heard at 21.5 °C, 55 %, 80 % by the started service. */
    MyService hear(Consumer<GsonDb> settings) throws Exception {
        DeviceDao dao = AppDatabaseRoom.getInstance(app).deviceDao();
        DeviceRecord r = dao.findByMac(MyServiceTest.ATC);
        // The edit is made on the loaded record's gson and written back, so the service reads the
        // new settings when it starts.
        settings.accept(r.gson);
        dao.updateDevice(r);
        // The scan result is queued before the service starts, so its first scan delivers it. It
        // is the same ATC frame as in MyServiceTest: 21.5 °C, 55 %, 80 %.
        shadowOf(base.adapter.getBluetoothLeScanner()).addScanResult(base.advert(MyServiceTest.ATC, 0x181A,
                MyServiceTest.bytes(0xA4, 0xC1, 0x38, 0x01, 0x02, 0x03, 0x00, 0xD7, 0x37, 0x50, 0x0B, 0xB8, 0x01)));
        MyService service = base.startService();
        // This first drain lets the reading's own disk task run.
        MyServiceTest.drainDiskIo();
        // the alert state is saved by a task that the reading's task queues
        MyServiceTest.drainDiskIo();
        return service;
    }

    /** The requests sent, once the queue has sent and answered them. */
    List<String> requests(int count) throws Exception {
        // Polls every 50 ms for at most 100 rounds, about 5 s, until count requests are recorded.
        // With count 0 the loop is skipped.
        for (int i = 0; i < 100 && sent.size() < count; i++) {
            Thread.sleep(50);
        }
        // The extra 100 ms gives a late, unwanted request time to be recorded, so a size check
        // also catches one request too many. Idling the main looper then delivers Volley's
        // responses to the app.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so requests recorded later don't change the list a test is checking.
        return new ArrayList<>(sent);
    }

    Notification notification(int id) {
        // Returns null when no notification with that id is posted. The tests read alerts from id
        // 5 and the ThingSpeak offline notice from id 4.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    String title() {
        // This is the temperature alert's title string, which every alert channel here is expected
        // to use as its title.
        return app.getString(R.string.title_pref_devicesettings_alert_temp_enable);
    }

    @Test
    public void notificationAlertShowsTheReading() throws Exception {
        AndroidStart.buyPro();
        hear(g -> above20(g.alertNotif));
        Notification n = notification(5);
        assertEquals(title(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(text(n), text(n).startsWith("Kitchen: 21.5"));
        // the new state is stored: the same reading raises nothing again
        assertFalse(AppDatabaseRoom.getInstance(app).deviceDao().findByMac(MyServiceTest.ATC).gson.alertNotif.setStateTemp(GsonAlert.State.ABOVE));
    }

    @Test
    public void lowBatteryAlertsOnceAndEndsWhenTheBatteryRecovers() throws Exception {
        AndroidStart.buyPro();
        // 80 % is below a threshold of 90 %
        hear(g -> {
            g.alertNotif.enable = true;
            g.alertNotif.enable_bat = true;
            g.alertNotif.bat = 90;
        });
        assertEquals(app.getString(R.string.title_pref_devicesettings_alert_bat_enable), notification(5).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Clearing the posted notifications lets the next assertNull show that the second reading
        // posted no notification of its own.
        app.getSystemService(NotificationManager.class).cancelAll();

        // still low: no new alert, the state stays low
        hear(g -> { });
        assertNull(notification(5));
        // A false result here means the stored battery state was already BELOW, so the unchanged
        // reading changed nothing.
        assertFalse(AppDatabaseRoom.getInstance(app).deviceDao().findByMac(MyServiceTest.ATC).gson.alertNotif.setStateBat(GsonAlert.State.BELOW));

        // 80 % is no longer below a threshold of 50 %: the state is normal again
        hear(g -> g.alertNotif.bat = 50);
        // The same check with NORMAL shows that the 50 % threshold moved the stored state back to
        // normal.
        assertFalse(AppDatabaseRoom.getInstance(app).deviceDao().findByMac(MyServiceTest.ATC).gson.alertNotif.setStateBat(GsonAlert.State.NORMAL));
    }

    @Test
    public void smsAlertIsSentToTheNumber() throws Exception {
        AndroidStart.buyPro();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        hear(g -> {
            above20(g.alertSms);
            g.alertSms.toNumber = "+15550100";
        });
        // Robolectric's SmsManager shadow keeps the last text given to it instead of sending it.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550100", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().startsWith(title() + ". Kitchen: 21.5"));
    }

    @Test
    public void pushoverAndPushbulletAlertsPostTheirFields() throws Exception {
        AndroidStart.buyPro();
        hear(g -> {
            above20(g.alertPushover);
            g.alertPushover.token = "apptoken";
            g.alertPushover.user = "userkey";
        });
        List<String> po = requests(1);
        assertEquals(1, po.size());
        // The body is form-encoded in the order token, user, title, message, so title and message
        // are compared through Uri.encode. startsWith leaves room for the rest of the message
        // text.
        assertTrue(po.get(0), po.get(0).startsWith("https://api.pushover.net/1/messages.json token=apptoken&user=userkey&title=" + Uri.encode(title()) + "&message=" + Uri.encode("Kitchen: 21.5")));
        // The test expects a non-zero long under "fpo" in the default preferences once the
        // Pushover exchange is done.
        assertNotEquals(0L, app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getLong("fpo", 0));

        // The Pushbullet half starts with an empty record and gets its own reply, a JSON object
        // whose active field is true.
        sent.clear();
        answer = "{\"active\":true}";
        hear(g -> {
            above20(g.alertPushbullet);
            g.alertPushbullet.channel = "kitchen";
            g.alertPushbullet.apiKey = "o.key";
        });
        List<String> pb = requests(1);
        assertEquals(1, pb.size());
        // Pushbullet gets a JSON body with the channel tag, a note-type push, the title and the
        // message. Its key travels as the Access-Token header, which shows up in the header map's
        // text.
        assertTrue(pb.get(0), pb.get(0).startsWith("https://api.pushbullet.com/v2/pushes {\"channel_tag\":\"kitchen\",\"type\":\"note\",\"title\":\"" + title() + "\",\"body\":\"Kitchen: 21.5"));
        assertTrue(pb.get(0), pb.get(0).contains("Access-Token=o.key"));
    }

    @Test
    public void pushoverFieldsKeepAnAmpersandInTheName() throws Exception {
        AndroidStart.buyPro();
        DeviceDao dao = AppDatabaseRoom.getInstance(app).deviceDao();
        DeviceRecord r = dao.findByMac(MyServiceTest.ATC);
        r.name = "Kitchen & Hall";
        dao.updateDevice(r);
        hear(g -> {
            above20(g.alertPushover);
            g.alertPushover.token = "apptoken";
            g.alertPushover.user = "userkey";
        });
        Map<String, String> fields = new HashMap<>();
        // The recorded line is "URL BODY HEADERS", and the encoded body has no spaces, so split("
        // ")[1] is the whole body. If the & in "Kitchen & Hall" were sent unescaped, splitting on
        // & would produce an extra key and the key-set check below would fail. Uri.decode restores
        // the name.
        for (String pair : requests(1).get(0).split(" ")[1].split("&")) {
            fields.put(pair.substring(0, pair.indexOf('=')), Uri.decode(pair.substring(pair.indexOf('=') + 1)));
        }
        assertEquals(new HashSet<>(Arrays.asList("token", "user", "title", "message")), fields.keySet());
        assertEquals(title(), fields.get("title"));
        assertTrue(fields.get("message"), fields.get("message").startsWith("Kitchen & Hall: 21.5"));
    }

    /** The log line of the e-mail task's end, once it has ended. */
    static String emailTaskEnd() throws InterruptedException {
        // Scans AppLog.recentLogs every 50 ms for up to about 5 s and returns the first line
        // containing " MyService checkEmail ". It returns null if none appears, which the unpaid
        // test relies on after the full wait.
        for (int i = 0; i < 100; i++) {
            for (String line : AppLog.recentLogs) {
                if (line.contains(" MyService checkEmail ")) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void emailAlertAsksGoogleForTheSendersToken() throws Exception {
        AndroidStart.buyPro();
        hear(g -> {
            above20(g.alertEmail);
            g.alertEmail.fromAddress = "me@example.com";
            g.alertEmail.toAddress = "you@example.com";
        });
        // The mail task first asks for the sender account's Gmail token, which needs Google Play
        // services: the host has none, so the task stops there and its error is logged.
        String end = emailTaskEnd();
        assertNotNull(end);
        assertTrue(end, end.contains("GoogleAuthException"));
        // the kept log line is its time, then the level, tag and message once
        assertTrue(end, end.matches("(?s)\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} E MyService checkEmail .*"));
        // When the first and last positions of "checkEmail" are equal, the tag and message were
        // written only once.
        assertEquals(end, end.indexOf("checkEmail"), end.lastIndexOf("checkEmail"));
    }

    @Test
    public void unpaidNoChannelIsUsed() throws Exception {
        // SEND_SMS is granted here as in the paid SMS test, so a missing SMS can only come from
        // being unpaid.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        hear(g -> {
            above20(g.alertNotif);
            above20(g.alertSms);
            g.alertSms.toNumber = "+15550100";
            above20(g.alertPushover);
            g.alertPushover.token = "apptoken";
            g.alertPushover.user = "userkey";
            above20(g.alertPushbullet);
            g.alertPushbullet.channel = "kitchen";
            g.alertPushbullet.apiKey = "o.key";
            above20(g.alertEmail);
            g.alertEmail.fromAddress = "me@example.com";
            g.alertEmail.toAddress = "you@example.com";
        });
        // Each assertion covers one channel: notification 5, the SMS shadow, the HTTP stack for
        // Pushover and Pushbullet, and the log for e-mail.
        assertNull(notification(5));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(0, requests(0).size());
        assertNull(emailTaskEnd());
    }

    /** A ThingSpeak channel with the temperature and battery fields. */
    static void thingSpeak(GsonDb g) {
        // Field ids 1 and 3 put temperature and battery in field1 and field3 of the update URL. No
        // humidity field is set, so humidity is expected to be absent.
        g.getThingSpeak().enabled = true;
        g.getThingSpeak().channelId = "12345";
        g.getThingSpeak().writeKey = "WRITEKEY";
        g.getThingSpeak().fieldIdTemp = "1";
        g.getThingSpeak().fieldIdBat = "3";
    }

    @Test
    public void thingSpeakUploadCarriesTheEnabledFieldsAndKey() throws Exception {
        answer = "1";
        hear(MyServiceSendTest::thingSpeak);
        List<String> up = requests(1);
        assertEquals(1, up.size());
        String url = up.get(0).split(" ")[0];
        assertTrue(url, url.startsWith("https://api.thingspeak.com/update?"));
        // The query is compared as a set, so parameter order doesn't matter. Only api_key,
        // field1=21.5 and field3=80 may appear.
        assertEquals(new HashSet<>(Arrays.asList("api_key=WRITEKEY", "field1=21.5", "field3=80")),
                new HashSet<>(Arrays.asList(url.substring(url.indexOf('?') + 1).split("&"))));
        // The test expects a non-zero long under "fts" once the upload has been answered, and no
        // offline notice at id 4.
        assertNotEquals(0L, app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getLong("fts", 0));
        assertNull(notification(4));
    }

    @Test
    public void thingSpeakOfflineShowsTheNoticeInstead() throws Exception {
        // A null active network makes the connectivity shadow report no connection. The service
        // should then post notice 4 instead of a request, and requests(0) waits its 100 ms to
        // confirm nothing was sent.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        hear(MyServiceSendTest::thingSpeak);
        assertEquals(app.getString(R.string.no_internet_for, app.getString(R.string.thingspeak)), text(notification(4)));
        assertEquals(0, requests(0).size());
    }

    /** The Kustom variables broadcast since the last call, by name. */
    Map<String, Object> kustom() {
        Map<String, Object> vars = new HashMap<>();
        // Only SEND_VAR broadcasts count. Each one must target the Kustom widget package and carry
        // the ATC MAC without colons as its ext name. A later value for the same variable name
        // overwrites an earlier one in the map.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("org.kustom.action.SEND_VAR".equals(i.getAction())) {
                assertEquals("org.kustom.widget", i.getPackage());
                assertEquals("dev_A4C138010203", i.getStringExtra("org.kustom.action.EXT_NAME"));
                vars.put(i.getStringExtra("org.kustom.action.VAR_NAME"), i.getExtras().get("org.kustom.action.VAR_VALUE"));
            }
        }
        // Clearing means the next call sees only the broadcasts caused by the next reading.
        shadowOf(app).clearBroadcastIntents();
        return vars;
    }

    @Test
    public void kustomGetsTheVariablesOnlyWhenInstalledAndTheirValuesOnlyWithPro() throws Exception {
        hear(g -> { });
        // Kustom is not installed yet, so no variables may be broadcast.
        assertTrue(kustom().isEmpty());

        PackageInfo kwgt = new PackageInfo();
        kwgt.packageName = "org.kustom.widget";
        shadowOf(app.getPackageManager()).installPackage(kwgt);
        hear(g -> { });
        Map<String, Object> unpaid = kustom();
        assertEquals(new HashSet<>(Arrays.asList("temp", "tempt", "hum", "humt", "bat")), unpaid.keySet());
        // Unpaid, all five variables are sent, but every value is the string "pro".
        assertEquals(Collections.singleton("pro"), new HashSet<>(unpaid.values()));

        AndroidStart.buyPro();
        hear(g -> { });
        Map<String, Object> pro = kustom();
        // With Pro the real values arrive: temp as a Float, tempt as text starting with 21.5, and
        // bat as a number.
        assertEquals(21.5f, (Float) pro.get("temp"), 0.01f);
        assertTrue(pro.get("tempt").toString(), pro.get("tempt").toString().startsWith("21.5"));
        assertEquals(80, ((Number) pro.get("bat")).intValue());
    }
}
