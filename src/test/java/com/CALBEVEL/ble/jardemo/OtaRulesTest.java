/*
 * Checks the update library's rules in isolation: the step order of the configuration-block read,
 * the key table parser, image acceptance, challenge encryption and the mapping of handler messages
 * to listener codes. Tests reach OtaUpdateManager through its singleton, initialised and connected
 * by manager(). record() reconnects that singleton with a listener that logs each call, so tests
 * can compare the listener's calls as plain strings.
 */
package com.CALBEVEL.ble.jardemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the update rests on. */
@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {
    /**
     * Two builds: build 1 has key A, and build 2 has keys B and C. This lets a parse for build 2
     * show that keys of other builds are skipped.
     */
    private static final String TABLE = "<cskeys><build id=\"1\"><key name=\"A\" id=\"1\" offset=\"2\" length=\"6\"/></build>"
            + "<build id=\"2\"><key name=\"B\" id=\"2\" offset=\"0\" length=\"2\"/>"
            + "<key name=\"C\" id=\"17\" offset=\"4\" length=\"0\"/></build></cskeys>";

    /**
     * Reads two characters per byte as base-16, for example "0f" gives 15. A trailing odd
     * character is ignored because the length is halved with integer division.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Initialises the singleton against the Robolectric application and connects it with no
     * device. Every test therefore starts from the same shared instance.
     */
    private static OtaUpdateManager manager(IOtaMessageListener listener) {
        OtaUpdateManager.initialize(RuntimeEnvironment.getApplication());
        OtaUpdateManager.getInstance().connect(null, listener);
        return OtaUpdateManager.getInstance();
    }

    @Test
    public void csBlockStatesStepInDeclarationOrderAndEnd() {
        // The last state has no successor, so getNext returning null is what ends the walk through
        // the states.
        assertEquals(State.ReadCsBlockState.READ_CS_USER_KEY, State.ReadCsBlockState.READ_CS_BLOCK_XLST.getNext());
        assertNull(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.getNext());
    }

    @Test
    public void parserGivesTheKeysOfTheBuildOnly() throws Exception {
        // Only build 2's entries come back, in document order: B first, then C with id 17 and
        // offset 4. Asking for build 3, which the table lacks, gives an empty list rather than an
        // error.
        List<CskeyItem> keys = new CsKeyXmlParser().parse(new ByteArrayInputStream(TABLE.getBytes()), 2);
        assertEquals(2, keys.size());
        assertEquals("B", keys.get(0).name);
        assertEquals(17, keys.get(1).id);
        assertEquals(4, keys.get(1).offset);
        assertTrue(new CsKeyXmlParser().parse(new ByteArrayInputStream(TABLE.getBytes()), 3).isEmpty());
    }

    @Test
    public void imageDataTakesKeysThatFitAndRefusesAnEmptyImageOrOneTooShort() {
        OtaUpdateManager manager = manager(null);
        // A 5-byte image can hold this key and is accepted. An empty image is refused, and so is a
        // 3-byte image, which is too short to hold the key.
        manager.addMergedCskeyItem(new CskeyItem("A", 1, 2, 2));
        assertTrue(manager.setImageData(new byte[5], null, 0, null, null));
        assertFalse(manager.setImageData(new byte[0], null, 0, null, null));
        assertFalse(manager.setImageData(new byte[3], null, 0, null, null));
    }

    private static List<String> record(OtaUpdateManager manager) {
        final List<String> calls = new ArrayList<String>();
        // A dynamic proxy records each listener call as the method name followed by its arguments,
        // for example "onOtaMessageUpdate[3]", and returns null.
        manager.connect(null, (IOtaMessageListener) Proxy.newProxyInstance(IOtaMessageListener.class.getClassLoader(),
                new Class<?>[] { IOtaMessageListener.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName() + Arrays.toString(args));
                        return null;
                    }
                }));
        return calls;
    }

    @Test
    public void challengeIsAnsweredWithAes128UnderTheSharedKey() {
        OtaUpdateManager manager = manager(null);
        // FIPS-197 appendix C.1: key 000102..0f
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"),
                manager.encryptData(hex("00112233445566778899aabbccddeeff")));
        // Input that is not one 16-byte block, here 5 bytes, gives null instead of ciphertext.
        assertNull(manager.encryptData(new byte[5]));
    }

    @Test
    public void failedRequestsAndMissingPartsMapToTheirMessages() {
        List<String> calls = record(manager(null));
        Handler handler = new OtaMessageHandler("test").getHandler();
        // Each pair is a message's what value and the client request id it carries. The expected
        // codes below are matched to these pairs by position, for example {14, 1} must produce
        // code 9.
        int[][] sent = { { 5, 3 }, { 5, 4 }, { 5, 5 }, { 5, 6 }, { 5, 7 }, { 5, 8 }, { 5, 9 }, { 5, 16 }, { 5, 21 },
                { 14, 1 }, { 15, 1 } };
        for (int[] message : sent) {
            Message msg = handler.obtainMessage(message[0]);
            Bundle data = new Bundle();
            data.putInt("CLIENTREQUESTID", message[1]);
            msg.setData(data);
            msg.sendToTarget();
        }
        // Messages sent to the handler are only delivered once the main looper runs. Idling it
        // delivers all eleven in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> expected = new ArrayList<String>();
        for (int code : new int[] { 1, 2, 3, 4, 6, 8, 5, 7, 21, 9, 10 }) {
            expected.add("onOtaMessageUpdate[" + code + "]");
        }
        assertEquals(expected, calls);
    }
}
